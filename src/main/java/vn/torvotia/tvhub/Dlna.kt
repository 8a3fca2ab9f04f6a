/*
 * Maps file extensions to MIME types and builds the DLNA contentFeatures string that DlnaRenderer
 * puts in its DIDL metadata and that MediaServerTest expects as a response header.
 */
package vn.torvotia.tvhub

object Dlna {
    private val types = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "bmp" to "image/bmp", "webp" to "image/webp",
        "mp4" to "video/mp4", "m4v" to "video/mp4", "mkv" to "video/x-matroska",
        "avi" to "video/x-msvideo", "mov" to "video/quicktime", "webm" to "video/webm",
        "ts" to "video/mp2t", "3gp" to "video/3gpp",
    )

    /**
     * Only the text after the last dot counts, ignoring case: "A.JPG" gives image/jpeg, while a
     * name with no dot or an unknown extension gives application/octet-stream.
     */
    fun mimeOf(name: String) =
        types[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    /** contentFeatures.dlna.org: byte ranges seekable; images interactive, videos streamed. */
    fun contentFeatures(mime: String): String {
        // Only JPEG and PNG get a profile name; every other type leaves out the DLNA.ORG_PN field
        // entirely.
        val pn = when (mime) {
            "image/jpeg" -> "DLNA.ORG_PN=JPEG_LRG;"
            "image/png" -> "DLNA.ORG_PN=PNG_LRG;"
            else -> ""
        }
        val flags = if (mime.startsWith("image/")) "00D00000000000000000000000000000"
        else "01700000000000000000000000000000"
        return "${pn}DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=$flags"
    }
}
