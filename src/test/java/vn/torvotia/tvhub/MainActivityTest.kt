/*
 * Exercises MainActivity under Robolectric against a Portal built over a temporary lesson folder
 * with the token lop-5a, and against FakeTv renderers on loopback. Each test builds the activity
 * and lets Host.settle run the main looper while sync and discovery work on IO threads; it then
 * checks the views and Prefs. setUp resets FakeTv.searches and Hub.renderer because both are
 * static and would otherwise carry over from one test to the next.
 */
package vn.torvotia.tvhub

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.net.ConnectException
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.FakeTv
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs by lazy { Prefs(app) }
    /**
     * Every server a test starts is added here so tearDown stops it, including the TVs that tv()
     * makes partway through a test.
     */
    private val stubs = mutableListOf<fi.iki.elonen.NanoHTTPD>()
    private lateinit var portal: Portal

    @Before
    fun setUp() {
        FakeTv.searches = 0
        // Two lessons: the first has one image and one video, the second one image, which gives
        // the row texts asserted below.
        File(folder.root, "Bài 1").mkdirs()
        File(folder.root, "Bài 1/a.png").writeBytes(ByteArray(10))
        File(folder.root, "Bài 1/b.mp4").writeBytes(ByteArray(20))
        File(folder.root, "Bài 2").mkdirs()
        File(folder.root, "Bài 2/c.jpg").writeBytes(ByteArray(30))
        portal = Portal(folder.root, "lop-5a").also { stubs += it; it.start() }
        Hub.renderer = null
    }

    @After
    fun tearDown() = stubs.forEach { it.stop() }

    /**
     * Port 0 lets the system pick a free port; the manufacturer string is what Ssdp.describe
     * checks to set isSamsung.
     */
    private fun tv(name: String, samsung: Boolean = false, port: Int = 0) =
        FakeTv(name, "uuid:$name", if (samsung) "Samsung Electronics" else "LG", port)
            .also { stubs += it; it.start() }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns an empty list while the list has no adapter.
     */
    private fun MainActivity.rows() = findViewById<ListView>(R.id.listLessons).adapter
        .let { a -> (0 until (a?.count ?: 0)).map { a.getItem(it) } }

    /**
     * Waits until TV discovery has finished, whatever its outcome, so no search is left running
     * into the next step.
     */
    private fun MainActivity.settled() = Host.settle { !text(R.id.tvStatus).startsWith("📺 Đang tìm") }

    @Test
    fun syncListsLessonsAndKeepsThemWhenTheTokenIsRefused() {
        // A server URL that ends in a slash is still expected to sync.
        prefs.serverUrl = portal.url + "/"
        prefs.hubToken = "lop-5a"
        val main = start()
        // Building the activity is expected to request a start of HubService.
        assertEquals(HubService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)
        Host.settle { main.text(R.id.tvSync).startsWith("Đã cập nhật lúc") }
        assertTrue(main.text(R.id.tvSync).endsWith(" · 2 chủ đề"))
        val rows = listOf("Bài 1\n1 ảnh, 1 video", "Bài 2\n1 ảnh")
        assertEquals(rows, main.rows())
        // Files in the media folder are URL-encoded portal paths; decoding them gives back the
        // paths that Item.localName encoded.
        val media = CloudSync(app, prefs).mediaDir
        assertEquals(setOf("Bài 1/a.png", "Bài 1/b.mp4", "Bài 2/c.jpg"),
            media.list()!!.map { java.net.URLDecoder.decode(it, "UTF-8") }.toSet())
        main.settled()

        // Deleting one media file and switching to a wrong token checks that a refused sync keeps
        // the stored manifest and reports the missing item.
        media.listFiles()!!.first { it.name.endsWith("c.jpg") }.delete()
        prefs.hubToken = "sai"
        val again = start()
        // The rows come from the stored manifest before the failing sync finishes, and they are
        // the same after it.
        assertEquals(listOf(rows[0], "Bài 2\n1 ảnh · còn 1 mục chưa tải"), again.rows())
        Host.settle { again.text(R.id.tvSync).startsWith("Không cập nhật được") }
        assertEquals("Không cập nhật được: mã hub không đúng\nVẫn chiếu được các bài đã tải trước đó.",
            again.text(R.id.tvSync))
        assertEquals(listOf(rows[0], "Bài 2\n1 ảnh · còn 1 mục chưa tải"), again.rows())
        again.settled()
    }

    @Test
    fun settingsOpenAtFirstStartAndATypedTvIpIsProbedDirectly() {
        // No server URL or token is set in this test, and the assertions below expect Settings to
        // be the latest dialog.
        val main = start()
        main.settled()
        val settings = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Cài đặt", shadowOf(settings).title)
        // Made on port 9197 with that manufacturer, this TV is the one probeSamsung finds at
        // 127.0.0.1.
        tv("TV Samsung", samsung = true, port = 9197)
        // The dialog's EditTexts are taken in layout order.
        val fields = (shadowOf(settings).view as LinearLayout).let { box ->
            (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<EditText>()
        }
        // A blank second field leads to the toast asking for the hub token, while the typed IP is
        // still used to connect.
        fields[1].setText("  ")
        fields[2].setText("127.0.0.1")
        val searches = FakeTv.searches
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        main.settled()

        assertEquals("Hãy nhập mã hub trong Cài đặt", ShadowToast.getTextOfLatestToast())
        assertEquals("Chưa cài đặt. Bấm Cài đặt để nhập mã hub.", main.text(R.id.tvSync))
        assertEquals("📺 Đã kết nối: TV Samsung\n127.0.0.1", main.text(R.id.tvStatus))
        // An unchanged search count shows that the typed IP was described directly, with no
        // M-SEARCH.
        assertEquals(searches, FakeTv.searches)
        assertEquals("127.0.0.1", prefs.manualTvIp)
        assertEquals("uuid:TV Samsung", prefs.tvUdn)
    }

    @Test
    fun findTvConnectsTheOnlyTvAndAsksAmongSeveral() {
        // With only one TV answering, discovery connects it without asking and stores its UDN and
        // location.
        val lg = tv("TV LG")
        val main = start()
        main.settled()
        assertEquals("📺 Đã kết nối: TV LG\n127.0.0.1", main.text(R.id.tvStatus))
        assertEquals(lg.udn, prefs.tvUdn)
        assertEquals(lg.location, prefs.tvLocation)

        // A second TV makes the next search show a picker that lists both, in the order asserted
        // below.
        val samsung = tv("TV Samsung", samsung = true)
        main.findViewById<TextView>(R.id.btnFindTv).performClick()
        Host.settle { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Chọn TV của lớp" } == true }
        val pick = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("TV Samsung\n127.0.0.1", "TV LG\n127.0.0.1"),
            shadowOf(pick).items.map { it.toString() })
        shadowOf(pick).clickOnItem(0)
        main.settled()
        assertEquals("📺 Đã kết nối: TV Samsung\n127.0.0.1", main.text(R.id.tvStatus))
        assertEquals(samsung.udn, prefs.tvUdn)
        assertEquals(samsung.location, prefs.tvLocation)
        // A TV found earlier is shown again without a search.
        val searches = FakeTv.searches
        assertEquals("📺 Đã kết nối: TV Samsung\n127.0.0.1", start().text(R.id.tvStatus))
        assertEquals(searches, FakeTv.searches)
    }

    @Test
    fun quitStopsTheServiceAndItsServerAndForgetsTheTv() {
        prefs.hubToken = "lop-5a"
        prefs.serverUrl = portal.url
        val main = start()
        // Robolectric only records the start request; creating the service here is what starts
        // MediaServer on Hub.MEDIA_PORT, so a missing file answers 404.
        val service = Host.createStartedService()!!
        main.settled()
        val url = URL("http://127.0.0.1:${Hub.MEDIA_PORT}/media/none")
        assertEquals(404, (url.openConnection() as java.net.HttpURLConnection).responseCode)
        // A renderer with empty URLs is enough here, since the test only checks that quitting
        // clears it.
        Hub.renderer = DlnaRenderer(TvDevice("TV", "127.0.0.1", "uuid:tv", "", false, ""))

        main.findViewById<TextView>(R.id.btnSettings).performClick()
        // The neutral button of the Settings dialog is the quit action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(main.mainLooper).idle()
        assertNull(Hub.renderer)
        assertTrue(main.isFinishing)
        assertEquals(HubService::class.java.name,
            shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service stops its server, after which the port refuses connections.
        service.destroy()
        assertTrue(runCatching { url.openStream() }.exceptionOrNull() is ConnectException)
    }
}
