package vn.torvotia.tvhub

import android.net.Uri

/** What outlives the activities: the connected TV and the media port. */
object Hub {
    const val MEDIA_PORT = 8089

    @Volatile
    var renderer: DlnaRenderer? = null

    /** The item's URL on MediaServer, at the phone's address on the TV's network. */
    fun mediaUrl(item: Item): String? {
        val tv = renderer ?: return null
        val ip = NetUtil.localIpFor(tv.device.host) ?: return null
        return "http://$ip:$MEDIA_PORT/media/${Uri.encode(item.localName)}"
    }
}
