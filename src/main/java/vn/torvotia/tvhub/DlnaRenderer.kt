/*
 * Sends AVTransport SOAP actions to one TV's control URL and reports failures as exceptions. show
 * builds DIDL-Lite metadata for an item, sets it as the transport URI and then plays it; state,
 * pause, resume and stop are each a single action. Every action goes through call, which wraps its
 * arguments in an envelope for instance 0. On a non-200 answer, call reads the UPnP errorCode from
 * the fault body into a UpnpException, and falls back to the HTTP status when there is none.
 */
package vn.torvotia.tvhub

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A UPnP error or an HTTP error that the TV answered with. */
class UpnpException(message: String) : IOException(message)

/** Drives the TV's AVTransport over SOAP. Every call blocks. */
class DlnaRenderer(val device: TvDevice) {

    /**
     * Makes two round trips in order: the TV must accept the URI before Play is sent, and a
     * failure in either one throws out of show.
     */
    fun show(url: String, item: Item) {
        val mime = Dlna.mimeOf(item.fileName)
        // The class follows the file's extension, as Dlna.mimeOf reads it, not the file's content.
        val cls = if (item.isImage()) "object.item.imageItem.photo" else "object.item.videoItem"
        val meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"1\" parentID=\"0\" restricted=\"1\">" +
            "<dc:title>${esc(item.title.ifBlank { item.fileName })}</dc:title>" +
            "<upnp:class>$cls</upnp:class>" +
            "<res protocolInfo=\"http-get:*:$mime:${Dlna.contentFeatures(mime)}\">${esc(url)}</res>" +
            "</item></DIDL-Lite>"
        // The metadata is escaped a second time because it travels as text inside
        // CurrentURIMetaData; the URL inside it was already escaped once within the DIDL.
        call("SetAVTransportURI",
            "<CurrentURI>${esc(url)}</CurrentURI><CurrentURIMetaData>${esc(meta)}</CurrentURIMetaData>")
        resume()
    }

    /**
     * Returns an empty string when the answer has no CurrentTransportState element.
     */
    fun state(): String = tag(call("GetTransportInfo", ""), "CurrentTransportState") ?: ""

    fun pause() { call("Pause", "") }

    fun resume() { call("Play", "<Speed>1</Speed>") }

    fun stop() { call("Stop", "") }

    private fun call(action: String, args: String): String {
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$action xmlns:u=\"$SERVICE\"><InstanceID>0</InstanceID>$args</u:$action>" +
            "</s:Body></s:Envelope>"
        val c = URL(device.controlUrl).openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 10_000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        c.setRequestProperty("SOAPACTION", "\"$SERVICE#$action\"")
        c.outputStream.use { it.write(body.toByteArray()) }
        // Any status other than 200 is treated as a failure, including other 2xx codes.
        if (c.responseCode == 200) return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        val fault = c.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        // A fault with errorCode 701 and description "Transition not available" becomes "lỗi UPnP
        // 701 Transition not available"; a body with no errorCode gives the HTTP code instead.
        throw UpnpException(tag(fault, "errorCode")
            ?.let { "lỗi UPnP $it ${tag(fault, "errorDescription") ?: ""}".trim() }
            ?: "lỗi HTTP ${c.responseCode}")
    }

    /**
     * Finds the first element with exactly this unprefixed name and no attributes, and returns its
     * text up to the next '<'.
     */
    private fun tag(xml: String, name: String) = Regex("<$name>([^<]*)<").find(xml)?.groupValues?.get(1)

    /**
     * & is replaced first so that the entities added afterwards are not escaped again.
     */
    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        private const val SERVICE = "urn:schemas-upnp-org:service:AVTransport:1"
    }
}
