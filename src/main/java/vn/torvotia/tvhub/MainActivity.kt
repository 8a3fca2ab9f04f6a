/*
 * Lists lessons from a locally cached manifest, refreshes that manifest from the cloud hub, and
 * keeps a DLNA renderer for the classroom TV so that PlayerActivity can play a tapped lesson.
 * onCreate builds Prefs and CloudSync, starts HubService and shows the cached list. It then either
 * syncs or opens settings when no hub token is set, and reuses Hub.renderer or starts a quiet TV
 * search. All work runs in coroutines on the main thread, so their bodies can update views
 * directly. The syncing and searching flags stop a second run from starting while one is in
 * progress.
 */
package vn.torvotia.tvhub

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MainActivity : Activity() {

    private lateinit var prefs: Prefs
    /**
     * SupervisorJob keeps a failed sync from cancelling a TV search that is running beside it.
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * This flag and searching are read and written only on the main thread. They are cleared in
     * finally blocks, so an exception or cancellation cannot leave them stuck at true.
     */
    private var syncing = false
    private var searching = false
    private lateinit var list: ListView
    private lateinit var tvSync: TextView
    private lateinit var tvStatus: TextView
    /**
     * Holds the lessons in the same order as the adapter rows, so a click position indexes
     * straight into it. Only showLessons replaces it.
     */
    private var lessons: List<Lesson> = emptyList()
    private lateinit var cloud: CloudSync

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        cloud = CloudSync(this, prefs)
        tvStatus = findViewById(R.id.tvStatus)
        tvSync = findViewById(R.id.tvSync)
        list = findViewById(R.id.listLessons)

        HubService.start(this)

        findViewById<Button>(R.id.btnFindTv).setOnClickListener { connectTv(true) }
        findViewById<Button>(R.id.btnSync).setOnClickListener { syncNow() }
        findViewById<Button>(R.id.btnSettings).setOnClickListener { showSettings() }
        // getOrNull ignores a position that has no matching lesson instead of throwing.
        list.setOnItemClickListener { _, _, pos, _ ->
            lessons.getOrNull(pos)?.let {
                startActivity(
                    Intent(this, PlayerActivity::class.java)
                        .putExtra(PlayerActivity.EXTRA_LESSON, it.id)
                )
            }
        }

        // Show cached lessons right away, before the sync finishes.
        cloud.localManifest()?.let { showLessons(it) }

        // Without a token, syncNow would only show a toast, so the settings dialog opens instead.
        if (prefs.hubToken.isBlank()) {
            tvSync.text = "Chưa cài đặt. Bấm Cài đặt để nhập mã hub."
            showSettings()
        } else {
            syncNow()
        }

        // Hub.renderer outlives this activity, so a TV that is already connected is shown again
        // without a new search. Otherwise the search runs without forcing the picker.
        Hub.renderer?.let { showTv(it.device) } ?: connectTv(false)
    }

    override fun onResume() {
        super.onResume()
        // Refresh the lesson list from the local manifest.
        cloud.localManifest()?.let { showLessons(it) }
    }

    override fun onDestroy() {
        // Cancelling stops any pending sync or search. If the TV picker is open, it is also
        // dismissed through invokeOnCancellation in pickTv.
        scope.cancel()
        super.onDestroy()
    }

    // --- TV connection ----------------------------------------------------

    private fun showTv(d: TvDevice) {
        tvStatus.text = "📺 Đã kết nối: ${d.name}\n${d.host}"
    }

    private fun connectTv(forcePick: Boolean) {
        // Repeated taps on Find TV are ignored while a search is in progress.
        if (searching) return
        searching = true
        tvStatus.text = "📺 Đang tìm TV trong mạng…"

        scope.launch {
            try {
                val device = findTv(forcePick)
                if (device == null) {
                    tvStatus.text =
                        "📺 Chưa thấy TV.\nBật TV, cho điện thoại và TV dùng chung Wi-Fi, rồi bấm Tìm TV."
                    return@launch
                }
                // The UDN and location are saved so that the next findTv call without forcePick
                // can reach the device directly or recognise it during discovery.
                Hub.renderer = DlnaRenderer(device)
                prefs.tvUdn = device.udn
                prefs.tvLocation = device.location
                showTv(device)
            } finally {
                searching = false
            }
        }
    }

    /**
     * Find the TV. Unless a pick is forced, first tries the manual IP and then
     * the saved device location directly. Otherwise runs a discovery, adds a
     * direct probe of the manual IP if discovery missed it, prefers the saved
     * device, and asks the user when several devices remain.
     */
    private suspend fun findTv(forcePick: Boolean): TvDevice? {
        // Fast path: a manual IP wins, then the saved location. A failing describe call counts as
        // not found instead of aborting the search.
        if (!forcePick) {
            withContext(Dispatchers.IO) {
                (if (prefs.manualTvIp.isNotBlank()) Ssdp.probeSamsung(prefs.manualTvIp) else null)
                    ?: prefs.tvLocation?.let { runCatching { Ssdp.describe(it) }.getOrNull() }
            }?.let { return it }
        }

        // discover is called from the main-thread coroutine. Only the manual-IP probes are moved
        // to Dispatchers.IO here.
        val found = Ssdp.discover(this).toMutableList()

        // Probe the manual IP directly when discovery did not return it.
        if (prefs.manualTvIp.isNotBlank() && found.none { it.host == prefs.manualTvIp }) {
            withContext(Dispatchers.IO) { Ssdp.probeSamsung(prefs.manualTvIp) }
                ?.let { found += it }
        }

        // Samsung devices come first in the picker list. The sort is stable, so discovery order is
        // kept within each group.
        val tvs = found.sortedByDescending { it.isSamsung }
        // For example, if discovery finds the saved TV and a speaker, the saved TV is returned
        // with no dialog. With forcePick, two or more devices always open the picker, while a
        // single device is returned directly.
        if (!forcePick) tvs.firstOrNull { it.udn == prefs.tvUdn }?.let { return it }
        return when (tvs.size) {
            0 -> null
            1 -> tvs[0]
            else -> pickTv(tvs)
        }
    }

    /** Ask the user which device is the TV. */
    private suspend fun pickTv(tvs: List<TvDevice>): TvDevice? =
        suspendCancellableCoroutine { cont ->
            val labels = tvs.map { "${it.name}\n${it.host}" }.toTypedArray()
            // The isActive checks make sure the continuation is resumed at most once, whether the
            // user picks an item or cancels.
            val dialog = AlertDialog.Builder(this)
                .setTitle("Chọn TV của lớp")
                .setItems(labels) { _, i -> if (cont.isActive) cont.resume(tvs[i]) }
                .setOnCancelListener { if (cont.isActive) cont.resume(null) }
                .show()
            // If the coroutine is cancelled, for example in onDestroy, the dialog is closed so it
            // does not outlive the activity.
            cont.invokeOnCancellation { dialog.dismiss() }
        }

    // --- Sync -------------------------------------------------------------

    private fun syncNow() {
        if (syncing) return
        if (prefs.hubToken.isBlank()) {
            Toast.makeText(this, "Hãy nhập mã hub trong Cài đặt", Toast.LENGTH_LONG).show()
            return
        }
        syncing = true
        tvSync.text = "Đang kiểm tra bài mới…"

        scope.launch {
            try {
                // The progress callback is posted through runOnUiThread because it may be invoked
                // off the main thread.
                val m = cloud.sync { msg -> runOnUiThread { tvSync.text = msg } }
                showLessons(m)
                val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                tvSync.text = "Đã cập nhật lúc $time · ${m.lessons.size} chủ đề"
            } catch (e: Exception) {
                // Offline-first: keep showing whatever we cached earlier.
                val ready = lessons.isNotEmpty()
                tvSync.text = "Không cập nhật được: ${e.message}" +
                    if (ready) "\nVẫn chiếu được các bài đã tải trước đó." else ""
            } finally {
                syncing = false
            }
        }
    }

    private fun showLessons(m: Manifest) {
        lessons = m.lessons
        val rows = lessons.map { l ->
            val missing = l.items.count { !cloud.isReady(it) }
            val images = l.items.count { it.isImage() }
            // Every item that is not an image counts as a video. For example, 5 items with 3
            // images give "3 ảnh, 2 video".
            val videos = l.items.size - images
            val videoNote = if (videos > 0) ", $videos video" else ""
            val missNote = if (missing > 0) " · còn $missing mục chưa tải" else ""
            "${l.title}\n$images ảnh$videoNote$missNote"
        }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    // --- Settings ---------------------------------------------------------

    private fun showSettings() {
        // Converts 16dp to pixels for the dialog padding.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        // Adds a label and an input to box and returns the input, so the save handler can read it
        // later.
        fun field(label: String, value: String, inputType: Int): EditText {
            box.addView(TextView(this).apply { text = label; setPadding(0, pad / 2, 0, 0) })
            val e = EditText(this).apply {
                setText(value); this.inputType = inputType; isSingleLine = true
            }
            box.addView(e)
            return e
        }
        val server = field("Địa chỉ web", prefs.serverUrl, android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_VARIATION_URI)
        val token = field("Mã hub", prefs.hubToken, android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        val ip = field("IP của TV (để trống nếu tự tìm được)", prefs.manualTvIp,
            android.text.InputType.TYPE_CLASS_PHONE)

        AlertDialog.Builder(this)
            .setTitle("Cài đặt")
            .setView(box)
            .setPositiveButton("Lưu") { _, _ ->
                val ipChanged = ip.text.toString().trim() != prefs.manualTvIp
                prefs.serverUrl = server.text.toString()
                prefs.hubToken = token.text.toString()
                prefs.manualTvIp = ip.text.toString()
                // syncNow reads the newly saved token. If it is still blank, syncNow only shows a
                // toast.
                syncNow()
                // Re-probe the TV right away when its IP changed.
                if (ipChanged) connectTv(false)
            }
            .setNeutralButton("Tắt ứng dụng") { _, _ ->
                // Full quit: stop the service and clear the renderer.
                HubService.quit(this)
                Hub.renderer = null
                finishAffinity()
            }
            .setNegativeButton("Hủy", null)
            .show()
    }
}
