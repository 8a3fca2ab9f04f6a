package vn.torvotia.tvhub

/** A media renderer read from its UPnP description; [controlUrl] is its AVTransport's. */
class TvDevice(
    val name: String,
    val host: String,
    val udn: String,
    val location: String,
    val isSamsung: Boolean,
    val controlUrl: String,
)
