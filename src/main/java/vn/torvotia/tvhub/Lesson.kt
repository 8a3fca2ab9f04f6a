package vn.torvotia.tvhub

import java.net.URLEncoder

/** The hub's lessons, as the portal lists them. */
class Manifest(val lessons: List<Lesson>)

class Lesson(val id: String, val title: String, val items: List<Item>)

/**
 * One image or video of a lesson. [path] is the file's path on the portal ("lesson/name.jpg"),
 * [size] its length in bytes.
 */
class Item(val title: String, val path: String, val size: Long) {
    val fileName: String get() = path.substringAfterLast('/')

    /** Flat and unique across lessons: the name of the file in the media folder. */
    val localName: String get() = URLEncoder.encode(path, "UTF-8")

    fun isImage() = Dlna.mimeOf(fileName).startsWith("image/")
}
