/*
 * Serves regular files found directly inside one directory over HTTP at /media/<name>, including
 * partial responses for byte ranges. serve checks the path, resolves the file and reads the Range
 * header into an inclusive start and end clamped to the file length. It then answers with 206 and
 * a stream positioned by skipFully, a full 200, or 416 when the range cannot be met. Each 200 or
 * 206 response then gets the same range, DLNA and cache headers.
 */
package vn.torvotia.tvhub

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Minimal DLNA HTTP server.
 *
 * Serves files from [dir] at `/media/...`.
 *
 * Supports HTTP Range requests for seeking.
 *
 * Streams the file through a FileInputStream instead of loading
 * it into memory.
 *
 * Adds DLNA / UPnP headers:
 * - Accept-Ranges
 * - transferMode.dlna.org
 * - contentFeatures.dlna.org
 * - Cache-Control
 */
class MediaServer(
    private val dir: File,
    port: Int,
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        // A null URI becomes "", which fails the prefix check below and gives 404.
        val uri = session.uri ?: ""

        if (!uri.startsWith("/media/")) {
            return notFound()
        }

        val name = uri.removePrefix("/media/")

        // Rejecting empty names, any slash and any ".." limits lookups to direct children of dir.
        // A name such as "a..b" is rejected too.
        if (
            name.isEmpty() ||
            name.contains('/') ||
            name.contains("..")
        ) {
            return notFound()
        }

        val file = File(dir, name)

        // Missing files and directories both end here as 404.
        if (!file.isFile) {
            return notFound()
        }

        val mime = Dlna.mimeOf(name)
        val len = file.length()
        val range = session.headers["range"]

        val resp = if (
            range != null &&
            range.startsWith("bytes=")
        ) {
            // Only the first range of a list is honoured, e.g. "bytes=0-99,200-299" becomes
            // "0-99".
            val spec = range
                .removePrefix("bytes=")
                .split(",")[0]
                .trim()

            // limit = 2 keeps an open end as "", e.g. "500-" gives ["500", ""], and "" parses to a
            // null rawEnd.
            val parts = spec.split("-", limit = 2)

            val rawStart =
                parts.getOrNull(0)
                    ?.trim()
                    ?.toLongOrNull()

            val rawEnd =
                parts.getOrNull(1)
                    ?.trim()
                    ?.toLongOrNull()

            val start: Long
            val end: Long

            // Example for a 1000-byte file: "bytes=-200" gives 800..999, and a suffix longer than
            // the file clamps start to 0. A bare "bytes=-" gives start = len, which the check
            // below rejects.
            if (rawStart == null) {
                // Suffix range: the last rawEnd bytes.
                start = maxOf(len - (rawEnd ?: 0L), 0L)
                end = len - 1L
            } else {
                start = rawStart

                // The end is clamped, e.g. "bytes=500-5000" on a 1000-byte file gives 500..999,
                // and a missing end also means the last byte.
                end = if (rawEnd != null && rawEnd < len) {
                    rawEnd
                } else {
                    len - 1L
                }
            }

            // This also catches every range on an empty file, since start >= 0 = len.
            if (start >= len || start > end) {
                val unsatisfiable = newFixedLengthResponse(
                    Response.Status.RANGE_NOT_SATISFIABLE,
                    "text/plain",
                    "",
                )

                unsatisfiable.addHeader(
                    "Content-Range",
                    "bytes */$len",
                )

                return unsatisfiable
            }

            // The range is inclusive, so 500..999 is 500 bytes.
            val count = end - start + 1L

            val input = FileInputStream(file)

            // The stream must sit at start so that the count bytes sent are the requested ones.
            skipFully(input, start)

            val partial = newFixedLengthResponse(
                Response.Status.PARTIAL_CONTENT,
                mime,
                input,
                count,
            )

            partial.addHeader(
                "Content-Range",
                "bytes $start-$end/$len",
            )

            partial
        } else {
            // The full file is sent when there is no Range header or it does not begin with
            // "bytes=".
            newFixedLengthResponse(
                Response.Status.OK,
                mime,
                FileInputStream(file),
                len,
            )
        }

        // Only 200 and 206 responses reach here. The 404 and 416 responses return earlier without
        // these headers.
        resp.addHeader("Accept-Ranges", "bytes")

        resp.addHeader(
            "transferMode.dlna.org",
            if (mime.startsWith("image/")) {
                "Interactive"
            } else {
                "Streaming"
            },
        )

        resp.addHeader(
            "contentFeatures.dlna.org",
            Dlna.contentFeatures(mime),
        )

        resp.addHeader("Cache-Control", "no-cache")

        return resp
    }

    private fun notFound(): Response {
        return newFixedLengthResponse(
            Response.Status.NOT_FOUND,
            "text/plain",
            "not found",
        )
    }

    /**
     * Some InputStreams may not fully honor skip(),
     * so this falls back to reading single bytes.
     */
    private fun skipFully(
        input: InputStream,
        n: Long,
    ) {
        var left = n

        while (left > 0) {
            // skip may return 0 before end of file. A one-byte read then either makes progress or
            // shows end of file (-1), where the loop stops with bytes still left.
            val skipped = input.skip(left)

            if (skipped <= 0) {
                if (input.read() == -1) {
                    return
                }

                left--
            } else {
                left -= skipped
            }
        }
    }
}
