/*
 * Lists the private IPv4 addresses of active, non-loopback network interfaces, ordered by
 * interface preference. localIpFor uses that list to pick the address this device should give a
 * TV, preferring one in the TV's /24 network.
 */
package vn.torvotia.tvhub

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object NetUtil {

    /**
     * sortedBy is stable, so wlan interfaces come first, then eth and swlan, then the rest, with
     * enumeration order kept inside each rank. flatMap keeps that order, so the first entry is the
     * preferred address.
     */
    fun lanAddresses(): List<Pair<NetworkInterface, Inet4Address>> =
        try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .filterNot { n ->
                    listOf("rmnet", "ccmni", "tun", "dummy", "p2p")
                        .any { n.name.startsWith(it) }
                }
                .sortedBy { n ->
                    when {
                        n.name.startsWith("wlan") -> 0
                        n.name.startsWith("eth") -> 1
                        n.name.startsWith("swlan") -> 1
                        else -> 2
                    }
                }
                .flatMap { n ->
                    n.inetAddresses.toList()
                        .filterIsInstance<Inet4Address>()
                        .map { n to it }
                }
                .filter { it.second.isSiteLocalAddress }
        } catch (e: Throwable) {
            // Any failure during enumeration gives an empty list rather than an exception.
            emptyList()
        }

    /** Pick the local address that shares a /24 with the TV; fall back to the best LAN one. */
    fun localIpFor(tvHost: String): String? {
        // tvHost may be a name that needs a lookup. A failed lookup leaves tv null and skips the
        // subnet match.
        val tv = runCatching { InetAddress.getByName(tvHost).address }.getOrNull()

        val addrs = lanAddresses().map { it.second }

        // The length check limits matching to IPv4, so an IPv6 TV address falls through to the
        // first LAN address.
        if (tv != null && tv.size == 4) {
            val match = addrs.firstOrNull {
                val b = it.address

                b[0] == tv[0] &&
                        b[1] == tv[1] &&
                        b[2] == tv[2]
            }

            if (match != null) {
                return match.hostAddress
            }
        }

        // Returns null when no private LAN address exists.
        return addrs.firstOrNull()?.hostAddress
    }
}
