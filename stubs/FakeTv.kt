/*
 * Stand-in for the class TV (a device is not rebuilt): a UPnP media renderer on 127.0.0.1.
 * It answers M-SEARCH on the loopback address that the system property tvhub.ssdp names (one
 * responder for every running FakeTv, set up when the class is first used), serves its device
 * description at /dmr and takes the AVTransport SOAP actions that DlnaRenderer sends. On Play it
 * reads the media from the URL it was given, as a TV streams it (a video at 64 KB/s, pausing
 * with Pause), and prints how many bytes came; a video turns STOPPED once read to the end, an
 * image stays shown until Stop. Made with port 9197 and a Samsung maker, it is the TV of a typed IP.
 */
package stubs

import fi.iki.elonen.NanoHTTPD
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class FakeTv(
    val name: String,
    val udn: String,
    private val manufacturer: String = "Generic",
    port: Int = 0,
) : NanoHTTPD("127.0.0.1", port) {
    @Volatile var state = "NO_MEDIA_PRESENT"
    @Volatile var uri: String? = null
    @Volatile var metadata: String? = null
    /** Bumped by each new media and by Stop, so an older stream stops counting. */
    @Volatile private var playing = 0

    val location: String get() = "http://127.0.0.1:$listeningPort/dmr"

    override fun start() {
        super.start()
        running += this
    }

    override fun stop() {
        running -= this
        super.stop()
    }

    override fun serve(session: IHTTPSession): Response = when (session.uri) {
        "/dmr" -> newFixedLengthResponse(Response.Status.OK, "text/xml", description())
        "/upnp/control/AVTransport1" -> soap(session)
        else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found")
    }

    private fun description() = """<?xml version="1.0"?>
        <root xmlns="urn:schemas-upnp-org:device-1-0"><device>
        <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
        <friendlyName>$name</friendlyName><manufacturer>$manufacturer</manufacturer><UDN>$udn</UDN>
        <serviceList><service><serviceType>$AVT</serviceType>
        <controlURL>/upnp/control/AVTransport1</controlURL></service></serviceList>
        </device></root>"""

    @Synchronized
    private fun soap(session: IHTTPSession): Response {
        val body = HashMap<String, String>().also { session.parseBody(it) }["postData"] ?: ""
        val action = session.headers["soapaction"]?.trim('"')?.substringAfter('#') ?: ""
        println("TV $name: $action")
        var out = ""
        when (action) {
            "SetAVTransportURI" -> {
                uri = unescape(tag(body, "CurrentURI"))
                metadata = unescape(tag(body, "CurrentURIMetaData"))
                playing++
                state = "STOPPED"
            }
            "Play" -> {
                val media = uri ?: return fault(701, "Transition not available")
                if (state == "STOPPED") stream(media, metadata?.contains("imageItem") == true, ++playing)
                state = "PLAYING"
            }
            "Pause" -> {
                if (state != "PLAYING") return fault(701, "Transition not available")
                state = "PAUSED_PLAYBACK"
            }
            "Stop" -> {
                playing++
                state = if (uri == null) "NO_MEDIA_PRESENT" else "STOPPED"
            }
            "GetTransportInfo" -> out = "<CurrentTransportState>$state</CurrentTransportState>" +
                "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
            else -> return fault(401, "Invalid Action")
        }
        return xml(Response.Status.OK, "<u:${action}Response xmlns:u=\"$AVT\">$out</u:${action}Response>")
    }

    private fun stream(media: String, image: Boolean, id: Int) = thread(isDaemon = true) {
        var bytes = 0L
        try {
            URL(media).openStream().use { input ->
                val buf = ByteArray(8192)
                while (playing == id) {
                    if (state == "PAUSED_PLAYBACK") { Thread.sleep(50); continue }
                    val n = input.read(buf)
                    if (n < 0) break
                    bytes += n
                    if (!image) Thread.sleep(125)
                }
            }
            println("TV $name: read $bytes bytes of $media")
        } catch (e: Exception) {
            println("TV $name: could not read $media: $e")
        }
        synchronized(this) { if (playing == id && !image) state = "STOPPED" }
    }

    private fun fault(code: Int, text: String) = xml(Response.Status.INTERNAL_ERROR,
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
            "<errorDescription>$text</errorDescription></UPnPError></detail></s:Fault>")

    private fun xml(status: Response.Status, inner: String) = newFixedLengthResponse(status,
        "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?><s:Envelope " +
            "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>$inner</s:Body></s:Envelope>")

    private fun tag(body: String, name: String) =
        Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1) ?: ""

    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&amp;", "&")

    companion object {
        private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
        private val running = CopyOnWriteArrayList<FakeTv>()
        /** M-SEARCHes received, so a test can tell whether discovery ran. */
        @Volatile var searches = 0

        private val ssdp = DatagramSocket(0, InetAddress.getLoopbackAddress()).also { s ->
            System.setProperty("tvhub.ssdp", "127.0.0.1:${s.localPort}")
            thread(isDaemon = true) {
                val buf = ByteArray(2048)
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    s.receive(p)
                    if (!String(p.data, 0, p.length).startsWith("M-SEARCH")) continue
                    searches++
                    for (tv in running) {
                        val answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                            "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nUSN: ${tv.udn}\r\n" +
                            "LOCATION: ${tv.location}\r\n\r\n").toByteArray()
                        s.send(DatagramPacket(answer, answer.size, p.socketAddress))
                    }
                }
            }
        }
    }
}
