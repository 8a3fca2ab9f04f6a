/*
 * Downloads the hub's lesson manifest and its media into app storage, and reads them back when
 * offline. sync fetches the manifest JSON and parses it. It then downloads every item whose local
 * file is absent or has the wrong size, and writes the JSON to manifest.json afterwards, so
 * localManifest returns the manifest from the last fetch that succeeded. Every request goes
 * through open, which adds the hub token and turns connection failures and non-200 answers into
 * IOExceptions with a user-facing message. Each download lands in a .part file that is renamed
 * into mediaDir only when its length matches the manifest's size.
 */
package vn.torvotia.tvhub

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Brings the hub's lessons from the portal: GET <server>/api/lessons gives the manifest,
 * GET <server>/api/file?path=... one file; the hub token goes with each as a Bearer token.
 */
class CloudSync(context: Context, private val prefs: Prefs) {
    private val manifestFile = File(context.filesDir, "manifest.json")

    /** The folder that HubService's MediaServer serves. */
    val mediaDir = File(context.filesDir, "media").apply { mkdirs() }

    /**
     * Returns null before the first successful sync; a stored file that is not valid JSON makes
     * parse throw instead.
     */
    fun localManifest(): Manifest? =
        if (manifestFile.isFile) parse(manifestFile.readText()) else null

    fun fileFor(item: Item) = File(mediaDir, item.localName)

    /**
     * An item counts as downloaded only when its file exists with exactly the manifest's size, so
     * a truncated file, or one of a different length, is fetched again on the next sync.
     */
    fun isReady(item: Item) = fileFor(item).let { it.isFile && it.length() == item.size }

    suspend fun sync(progress: (String) -> Unit): Manifest = withContext(Dispatchers.IO) {
        // A connection or HTTP failure here throws out of sync before anything is written, leaving
        // the previous manifest and media as they were.
        val json = open("/api/lessons").inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        val m = parse(json)
        val todo = m.lessons.flatMap { it.items }.filterNot { isReady(it) }
        todo.forEachIndexed { i, item ->
            progress("Đang tải ${i + 1}/${todo.size}: ${item.fileName}")
            // A failed file stays missing; the next sync tries it again.
            runCatching { download(item) }
        }
        // Written after the download pass even when some items failed; isReady then tells which
        // items are still missing.
        manifestFile.writeText(json)
        m
    }

    private fun download(item: Item) {
        // Writing to a side file keeps a half-finished download from ever carrying the final name
        // that isReady checks.
        val part = File(mediaDir, item.localName + ".part")
        open("/api/file?path=" + URLEncoder.encode(item.path, "UTF-8")).inputStream.use { input ->
            part.outputStream().use { input.copyTo(it) }
        }
        // A file that is too short or too long, or a failed rename, deletes the part and throws;
        // sync swallows the exception, so the item is tried again next time.
        if (part.length() != item.size || !part.renameTo(fileFor(item))) {
            part.delete()
            throw IOException("tải thiếu ${item.fileName}")
        }
    }

    private fun open(path: String): HttpURLConnection {
        val c = try {
            (URL(prefs.serverUrl + path).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 30_000
                setRequestProperty("Authorization", "Bearer ${prefs.hubToken}")
                // Reading responseCode sends the request inside the try, so any connect or timeout
                // failure gets the server-address message, while status errors are raised below
                // with their own messages.
                responseCode
            }
        } catch (e: IOException) {
            throw IOException("không kết nối được tới ${prefs.serverUrl}", e)
        }
        // 401 and 403 both mean the portal refused the hub token.
        return when (c.responseCode) {
            200 -> c
            401, 403 -> throw IOException("mã hub không đúng")
            else -> throw IOException("máy chủ báo lỗi ${c.responseCode}")
        }
    }

    /**
     * A missing lessons array, id, title, path or size throws a JSONException; only an item's
     * title may be absent, and it then becomes an empty string.
     */
    private fun parse(json: String): Manifest {
        val lessons = JSONObject(json).getJSONArray("lessons")
        return Manifest((0 until lessons.length()).map { i ->
            val l = lessons.getJSONObject(i)
            val items = l.getJSONArray("items")
            Lesson(l.getString("id"), l.getString("title"), (0 until items.length()).map { j ->
                val it = items.getJSONObject(j)
                Item(it.optString("title"), it.getString("path"), it.getLong("size"))
            })
        })
    }
}
