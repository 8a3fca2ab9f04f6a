/*
 * Remote-control screen for one lesson. It loads the lesson from the local manifest, lists its
 * items, and sends the chosen item to a TV renderer. Each selection goes through go, which
 * highlights the row, starts a background preview decode and calls sendToTv. The preview, send and
 * poll steps each keep one Job field, so a new selection cancels older work of that kind before
 * starting its own. Every coroutine runs in one main-thread scope, which moves blocking calls to
 * IO and is cancelled in onDestroy.
 */
package vn.torvotia.tvhub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bộ điều khiển remote cho 1 bài giảng.
 * Nhấn 1 item trong danh sách = gửi item đó lên TV.
 * Không phát nối tiếp, phát xong để im.
 */
class PlayerActivity : Activity() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, so a failed send still
     * allows later sends and polls. The Main dispatcher lets coroutines write to views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var cloud: CloudSync
    private lateinit var lesson: Lesson

    private lateinit var tvState: TextView
    private lateinit var tvPos: TextView
    private lateinit var tvVideo: TextView
    private lateinit var img: ImageView
    private lateinit var listItems: ListView

    /**
     * Stays -1 until go(0) runs at the end of onCreate. The prev/next bounds checks and
     * togglePause's getOrNull read it.
     */
    private var index = -1            // item hiện tại đang gửi lên TV
    private var sendJob: Job? = null  // job gửi lên TV hiện tại
    private var pollJob: Job? = null  // theo dõi trạng thái video
    private var previewJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        HubService.start(this)

        cloud = CloudSync(this, Prefs(this))

        val id = intent.getStringExtra(EXTRA_LESSON)
        val found = cloud.localManifest()?.lessons?.firstOrNull { it.id == id }
        // A missing or unknown id, or a lesson with no items, closes the screen before any view is
        // bound. go(0) below needs at least one item.
        if (found == null || found.items.isEmpty()) { finish(); return }
        lesson = found
        title = lesson.title   // <-- Dòng này sẽ in tên bài học lên thanh tiêu đề màn hình chơi

        tvState = findViewById(R.id.tvState)
        tvPos = findViewById(R.id.tvPos)
        tvVideo = findViewById(R.id.tvVideo)
        img = findViewById(R.id.imgPreview)
        listItems = findViewById(R.id.listItems)

        // Builds a label such as "3. 🎬 name" for the third item. The name falls back to fileName
        // when title is null or blank.
        val labels = lesson.items.mapIndexed { i, it ->
            val kind = if (it.isImage()) "🖼" else "🎬"
            val name = if (!it.title.isNullOrBlank()) it.title else it.fileName
            "${i + 1}. $kind $name"
        }
        // The activated row layout is what shows the checked state that go sets with
        // setItemChecked.
        listItems.adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, labels)
        listItems.setOnItemClickListener { _, _, pos, _ -> go(pos) }

        // Prev and next stop at the ends instead of wrapping. For example, with 5 items, Next does
        // nothing at index 4.
        findViewById<Button>(R.id.btnPrev).setOnClickListener { if (index > 0) go(index - 1) }
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            if (index < lesson.items.size - 1) go(index + 1)
        }
        findViewById<Button>(R.id.btnPause).setOnClickListener { togglePause() }
        findViewById<Button>(R.id.btnStop).setOnClickListener { stopTv() }

        go(0)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun setState(text: String) { tvState.text = text }

    /** Đổi sang item mới: cập nhật UI local rồi gửi lên TV. */
    private fun go(i: Int) {
        // The index is updated first, so pause and next already act on the new item while the send
        // is still running.
        index = i
        val item = lesson.items[i]
        tvPos.text = "${i + 1} / ${lesson.items.size}"
        listItems.setItemChecked(i, true)
        listItems.smoothScrollToPosition(i)

        showPreview(item)
        sendToTv(item)
    }

    /** Ảnh/thumbnail xem trước, decode nền rồi mới ghi lên ImageView. */
    private fun showPreview(item: Item) {
        // Cancelling the previous decode keeps a slow, older bitmap from replacing the new item's
        // preview.
        previewJob?.cancel()
        tvVideo.visibility = if (item.isImage()) View.GONE else View.VISIBLE
        // Clearing the view first leaves it empty while decoding, and also when decoding yields
        // null.
        img.setImageDrawable(null)
        val file = cloud.fileFor(item)
        previewJob = scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // runCatching turns decode errors into null, so a bad file shows an empty preview
                // instead of crashing. A missing file also gives null.
                runCatching {
                    when {
                        !file.isFile -> null
                        item.isImage() -> decodeSampled(file.path, 960)
                        else -> ThumbnailUtils.createVideoThumbnail(file.path, MediaStore.Images.Thumbnails.MINI_KIND)
                    }
                }.getOrNull()
            }
            img.setImageBitmap(bmp)
        }
    }

    private fun decodeSampled(path: String, maxW: Int): Bitmap? {
        // The first pass reads only the dimensions. The sample size then doubles while the halved
        // width stays at or above maxW. For example, width 4000 with maxW 960 gives 2, then 4, and
        // stops because 4000/8 = 500. The result is a bitmap about 1000 pixels wide.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= maxW) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** Đẩy nội dung item lên TV; video kèm poll trạng thái. */
    private fun sendToTv(item: Item) {
        // Polling is cancelled too, so the previous video's status checks cannot overwrite the
        // state of the new item.
        sendJob?.cancel()
        pollJob?.cancel()
        val renderer = Hub.renderer
        // Checks run in order: renderer, local file, then URL. Each failure only sets a status
        // message and sends nothing.
        if (renderer == null) {
            setState("Chưa kết nối TV. Quay lại màn hình trước và bấm Tìm TV.")
            return
        }
        if (!cloud.isReady(item)) {
            setState("Mục này chưa tải về máy. Quay lại và bấm Cập nhật bài.")
            return
        }
        val url = Hub.mediaUrl(item)
        if (url == null) {
            setState("Điện thoại chưa kết nối Wi-Fi cùng mạng với TV.")
            return
        }
        setState("Đang gửi lên TV…")
        sendJob = scope.launch {
            try {
                withContext(Dispatchers.IO) { renderer.show(url, item) }
                // The success status is set only after show returns without throwing.
                setState(if (item.isImage()) "Đang hiện trên TV" else "▶ Đang phát video trên TV")
                if (!item.isImage()) pollVideo(renderer)
            } catch (e: CancellationException) {
                throw e   // a newer send cancelled this one and owns the status text
            } catch (e: Exception) {
                // Any other failure is turned into readable status text.
                setState(Errors.describe(e))
            }
        }
    }

    /** Hỏi trạng thái TV mỗi 3s, tới STOPPED/NO_MEDIA_PRESENT thì dừng chờ lệnh. */
    private fun pollVideo(renderer: DlnaRenderer) {
        // The first state check happens 3 seconds after the send succeeds.
        pollJob = scope.launch {
            while (isActive) {
                delay(3000)
                if (!isActive) break
                // A failed query gives null, and so does any state not listed below. Neither
                // changes the status, and the loop keeps polling.
                val t = withContext(Dispatchers.IO) { runCatching { renderer.state() }.getOrNull() }
                when (t) {
                    "STOPPED", "NO_MEDIA_PRESENT" -> {
                        setState("■ Video đã hết. Bấm Tiếp để sang mục sau.")
                        // Polling ends here, and no next item is sent; the user must press Next.
                        break
                    }
                    "PLAYING" -> setState("▶ Đang phát video trên TV")
                    "PAUSED_PLAYBACK" -> setState("⏸ Đang tạm dừng")
                }
            }
        }
    }

    private fun togglePause() {
        val renderer = Hub.renderer ?: return
        val item = lesson.items.getOrNull(index) ?: return
        if (item.isImage()) { sendToTv(item); return }   // ảnh không có pause: gửi lại ảnh
        scope.launch {
            try {
                // The action is chosen from the TV's reported state. Any state other than PLAYING,
                // including STOPPED, sends resume.
                val t = withContext(Dispatchers.IO) { renderer.state() }
                withContext(Dispatchers.IO) { if (t == "PLAYING") renderer.pause() else renderer.resume() }
                setState(if (t == "PLAYING") "⏸ Đang tạm dừng" else "▶ Đang phát video trên TV")
            } catch (e: Exception) {
                setState(Errors.describe(e))
            }
        }
    }

    private fun stopTv() {
        val renderer = Hub.renderer ?: return
        // Polling is cancelled first, so its loop cannot replace the stopped message.
        pollJob?.cancel()
        scope.launch {
            try {
                withContext(Dispatchers.IO) { renderer.stop() }
                setState("Đã dừng chiếu trên TV")
            } catch (e: Exception) {
                setState(Errors.describe(e))
            }
        }
    }

    companion object {
        /**
         * Intent extra key read in onCreate to find the lesson id.
         */
        const val EXTRA_LESSON = "lesson_id"
    }
}
