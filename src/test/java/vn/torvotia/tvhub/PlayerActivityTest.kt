/*
 * Drives PlayerActivity for the lesson "Bài 1" against a Portal and one FakeTv. setUp syncs the
 * lesson into app storage with CloudSync and sets Hub.renderer to the TV described from its
 * location, so each test starts with downloaded media and a connected TV. Tests press the player's
 * buttons, wait with Host.settle for the state text, and then read the TV's state, last URI and
 * metadata to see what DlnaRenderer sent.
 */
package vn.torvotia.tvhub

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.FakeTv
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var portal: Portal
    private lateinit var tv: FakeTv
    private lateinit var cloud: CloudSync

    @Before
    fun setUp() {
        File(folder.root, "Bài 1").mkdirs()
        // 256 KB: the TV stand-in plays it for about four seconds.
        File(folder.root, "Bài 1/Bài hát.mp4").writeBytes(ByteArray(256 * 1024))
        File(folder.root, "Bài 1/Hình.png").writeBytes(ByteArray(10))
        portal = Portal(folder.root, "lop-5a").apply { start() }
        tv = FakeTv("TV lớp", "uuid:tv").apply { start() }
        val prefs = Prefs(app).apply { serverUrl = portal.url; hubToken = "lop-5a" }
        cloud = CloudSync(app, prefs)
        // runBlocking waits for the downloads to finish before any activity opens.
        runBlocking { cloud.sync {} }
        // Describing the TV from its location connects it without an SSDP search.
        Hub.renderer = DlnaRenderer(Ssdp.describe(tv.location))
    }

    @After
    fun tearDown() {
        tv.stop()
        portal.stop()
    }

    private fun open() = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_LESSON, "Bài 1")).setup().get()

    private fun PlayerActivity.state() = findViewById<TextView>(R.id.tvState).text.toString()

    /**
     * Clicks, then waits until the state text equals until, failing once Host.settle's time runs
     * out.
     */
    private fun PlayerActivity.click(id: Int, until: String) {
        findViewById<View>(id).performClick()
        Host.settle { state() == until }
    }

    @Test
    fun opensALessonAndControlsTheTv() {
        // MainActivity started it earlier.
        val service = Robolectric.buildService(HubService::class.java).create()
        val player = open()
        assertEquals("Bài 1", player.actionBar!!.title)
        val list = player.findViewById<ListView>(R.id.listItems).adapter
        // Rows number the items and mark the video and the image with different icons.
        assertEquals(listOf("1. 🎬 Bài hát", "2. 🖼 Hình"), (0 until list.count).map { list.getItem(it) })
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.tvVideo).visibility)
        // Item 1 goes to the TV where the phone has a LAN address.
        Host.settle { player.state() != "Đang gửi lên TV…" }
        assertTrue(player.state(), player.state() in setOf("▶ Đang phát video trên TV",
            "Điện thoại chưa kết nối Wi-Fi cùng mạng với TV."))

        val video = cloud.localManifest()!!.lessons[0].items[0]
        val url = "http://127.0.0.1:${Hub.MEDIA_PORT}/media/${android.net.Uri.encode(video.localName)}"
        // Showing the video by its loopback URL lets the test check the SOAP the TV received: the
        // URI, the title, the video class and the DLNA protocol info.
        Hub.renderer!!.show(url, video)
        assertEquals(url, tv.uri)
        assertTrue(tv.metadata!!, tv.metadata!!.contains("<dc:title>Bài hát</dc:title>") &&
            tv.metadata!!.contains("object.item.videoItem") && tv.metadata!!.contains("video/mp4:DLNA.ORG_OP=01"))
        assertEquals("PLAYING", tv.state)

        // The pause button toggles: the first click pauses and the second resumes playback.
        player.click(R.id.btnPause, "⏸ Đang tạm dừng")
        assertEquals("PAUSED_PLAYBACK", tv.state)
        player.click(R.id.btnPause, "▶ Đang phát video trên TV")
        assertEquals("PLAYING", tv.state)
        player.click(R.id.btnStop, "Đã dừng chiếu trên TV")
        assertEquals("STOPPED", tv.state)

        // With the TV stopped, Stop cannot connect, and the state shows the message
        // Errors.describe gives for a connection failure.
        tv.stop()
        player.click(R.id.btnStop, Errors.describe(java.net.ConnectException()))
        // Next still moves to the image while the TV is unreachable, and the video-only view is
        // hidden for it.
        player.findViewById<View>(R.id.btnNext).performClick()
        assertEquals("2 / 2", player.findViewById<TextView>(R.id.tvPos).text.toString())
        assertEquals(View.GONE, player.findViewById<View>(R.id.tvVideo).visibility)
        service.destroy()
    }

    @Test
    fun eachMissingPieceGivesItsOwnMessage() {
        // Deleting the video's file, and then clearing the renderer, shows that each missing piece
        // gives its own message in the state text.
        cloud.fileFor(cloud.localManifest()!!.lessons[0].items[0]).delete()
        assertEquals("Mục này chưa tải về máy. Quay lại và bấm Cập nhật bài.", open().state())
        Hub.renderer = null
        assertEquals("Chưa kết nối TV. Quay lại màn hình trước và bấm Tìm TV.", open().state())
    }

    @Test
    fun aRefusingTvIsToldAndAnAbsentOneIsNull() {
        // The TV has been given no media in this test, so Pause is refused with UPnP 701, which
        // Errors.describe turns into its refusal message.
        val e = runCatching { DlnaRenderer(Ssdp.describe(tv.location)).pause() }.exceptionOrNull()!!
        assertEquals("TV từ chối lệnh (lỗi UPnP 701 Transition not available).", Errors.describe(e))
        // No TV was made on port 9197 in this test, so probeSamsung returns null.
        assertEquals(null, Ssdp.probeSamsung("127.0.0.1"))
    }
}
