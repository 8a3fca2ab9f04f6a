/*
 * Checks MediaServer over real HTTP on a free port, using a 100-byte file whose bytes equal their
 * offsets, so any served range can be compared with the expected values. It covers whole-file
 * responses with the DLNA headers, as well as explicit, suffix and clamped byte ranges. It also
 * covers an unsatisfiable range and several paths that must give 404, one of them an attempt to
 * reach a file in the parent folder.
 */
package vn.torvotia.tvhub

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MediaServerTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: MediaServer

    @Before
    fun setUp() {
        File(folder.root, "clip.mp4").writeBytes(ByteArray(100) { it.toByte() })
        // secret.jpg sits beside the served folder, not inside it; the request for ..%2Fsecret.jpg
        // must not reach it.
        File(folder.root.parentFile, "secret.jpg").writeText("x")
        // Port 0 lets the system choose a port; listeningPort reports the one chosen.
        server = MediaServer(folder.root, 0).apply { start() }
    }

    @After
    fun tearDown() = server.stop()

    private fun get(path: String, range: String? = null) =
        (URL("http://127.0.0.1:${server.listeningPort}$path").openConnection() as HttpURLConnection)
            .apply { range?.let { setRequestProperty("Range", it) } }

    @Test
    fun servesWholeFilesAndRangesWithDlnaHeaders() {
        get("/media/clip.mp4").apply {
            assertEquals(200, responseCode)
            assertEquals(100, inputStream.readBytes().size)
            assertEquals("video/mp4", contentType)
            assertEquals("bytes", getHeaderField("Accept-Ranges"))
            assertEquals("Streaming", getHeaderField("transferMode.dlna.org"))
            assertEquals(Dlna.contentFeatures("video/mp4"), getHeaderField("contentFeatures.dlna.org"))
        }
        get("/media/clip.mp4", "bytes=10-19").apply {
            assertEquals(206, responseCode)
            assertEquals("bytes 10-19/100", getHeaderField("Content-Range"))
            assertEquals((10..19).map { it.toByte() }, inputStream.readBytes().toList())
        }
        get("/media/clip.mp4", "bytes=-5").apply {
            // A suffix range asks for the last 5 bytes: 100 − 5 = 95, through 99.
            assertEquals("bytes 95-99/100", getHeaderField("Content-Range"))
            assertEquals((95..99).map { it.toByte() }, inputStream.readBytes().toList())
        }
        get("/media/clip.mp4", "bytes=90-500").apply {
            // An end past the file is clamped to the last byte, 99.
            assertEquals("bytes 90-99/100", getHeaderField("Content-Range"))
        }
        get("/media/clip.mp4", "bytes=100-").apply {
            // A start equal to the length lies beyond the last byte, so the answer is 416 with the
            // total length.
            assertEquals(416, responseCode)
            assertEquals("bytes */100", getHeaderField("Content-Range"))
        }
        // An encoded slash is refused even when it names an existing file, and a path outside
        // /media gives 404.
        for (bad in listOf("/media/..%2Fsecret.jpg", "/media/a%2Fclip.mp4", "/media/none.mp4", "/clip.mp4")) {
            assertEquals(bad, 404, get(bad).responseCode)
        }
    }
}
