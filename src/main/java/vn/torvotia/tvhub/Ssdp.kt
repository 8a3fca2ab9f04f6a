/*
 * Finds UPnP media renderers on the local network and reads their descriptions into TvDevice
 * values. discover sends one M-SEARCH and collects the LOCATION header of every reply within three
 * seconds. It then calls describe on each distinct location and drops any that fail. describe
 * fetches the description XML, rejects a device without an AVTransport service, and resolves that
 * service's control URL against the location. probeSamsung skips the search and describes one
 * fixed address on the given IP.
 */
package vn.torvotia.tvhub

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element

object Ssdp {
    /** Where M-SEARCH goes, "host:port"; the system property points it elsewhere. */
    private val target: String get() = System.getProperty("tvhub.ssdp", "239.255.255.250:1900")

    private const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"

    suspend fun discover(context: Context): List<TvDevice> = withContext(Dispatchers.IO) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The multicast lock lets the Wi-Fi interface pass multicast replies to the app during the
        // search; it is released in finally even if sending fails.
        val lock = wifi.createMulticastLock("tvhub").apply { acquire() }
        // A LinkedHashSet keeps locations in reply order while dropping a device that answers
        // twice.
        val locations = LinkedHashSet<String>()
        try {
            // Any socket or address failure ends the search quietly; the locations that arrived
            // before it are still described.
            runCatching {
                DatagramSocket().use { s ->
                    val msg = ("M-SEARCH * HTTP/1.1\r\nHOST: $target\r\nMAN: \"ssdp:discover\"\r\n" +
                        "MX: 2\r\nST: $RENDERER\r\n\r\n").toByteArray()
                    val addr = InetAddress.getByName(target.substringBeforeLast(':'))
                    s.send(DatagramPacket(msg, msg.size, addr, target.substringAfterLast(':').toInt()))
                    val end = System.currentTimeMillis() + 3000
                    val buf = ByteArray(2048)
                    while (System.currentTimeMillis() < end) {
                        // The timeout shrinks to the time left in the window, and is never below 1
                        // ms because a timeout of 0 means waiting forever.
                        s.soTimeout = maxOf(1L, end - System.currentTimeMillis()).toInt()
                        val p = DatagramPacket(buf, buf.size)
                        // A timeout means the window has closed, so the loop ends instead of
                        // retrying.
                        try { s.receive(p) } catch (e: SocketTimeoutException) { break }
                        // Only the first LOCATION header of each reply is taken, matched without
                        // regard to case; replies without one are ignored.
                        String(p.data, 0, p.length).lines()
                            .firstOrNull { it.startsWith("location:", ignoreCase = true) }
                            ?.let { locations += it.substringAfter(':').trim() }
                    }
                }
            }
        } finally {
            lock.release()
        }
        // Locations are described one after another; one that cannot be described is dropped
        // rather than failing the whole search.
        locations.mapNotNull { runCatching { describe(it) }.getOrNull() }
    }

    /** Reads a UPnP device description; throws when it can't be read or has no AVTransport. */
    fun describe(location: String): TvDevice {
        val url = URL(location)
        // Connecting and reading are each limited to three seconds per device.
        val c = url.openConnection().apply { connectTimeout = 3000; readTimeout = 3000 }
        val root = c.getInputStream().use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
        }.documentElement
        // A missing element gives an empty string, so a description without a friendlyName or UDN
        // still yields a device.
        fun Element.text(tag: String) =
            getElementsByTagName(tag).item(0)?.textContent?.trim() ?: ""
        // first throws NoSuchElementException when no service type contains AVTransport, which is
        // how describe rejects a device that cannot be driven.
        val services = root.getElementsByTagName("service")
        val av = (0 until services.length).map { services.item(it) as Element }
            .first { it.text("serviceType").contains("AVTransport") }
        // A relative controlURL such as /upnp/control/AVTransport1 resolves against the location's
        // host and port.
        return TvDevice(
            name = root.text("friendlyName"),
            host = url.host,
            udn = root.text("UDN"),
            location = location,
            isSamsung = root.text("manufacturer").contains("samsung", ignoreCase = true),
            controlUrl = URL(url, av.text("controlURL")).toString(),
        )
    }

    /** Samsung TVs describe their renderer at port 9197, /dmr. */
    fun probeSamsung(ip: String): TvDevice? = runCatching { describe("http://$ip:9197/dmr") }.getOrNull()
}
