/*
 * Stand-in for the lesson portal (the web site that a hub token opens). An HTTP server on
 * 127.0.0.1 over a folder of lessons: each subfolder is a lesson, each file in it an item.
 * GET /api/lessons builds the manifest from the folder at each request; GET /api/file?path=
 * serves a file's bytes. Both refuse a token other than its own.
 */
package stubs

import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Portal(private val root: File, private val token: String) : NanoHTTPD("127.0.0.1", 0) {
    val url: String get() = "http://127.0.0.1:$listeningPort"

    override fun serve(session: IHTTPSession): Response {
        if (session.headers["authorization"] != "Bearer $token") {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "wrong token")
        }
        val file = File(root, session.parameters["path"]?.firstOrNull() ?: "")
        return when {
            session.uri == "/api/lessons" ->
                newFixedLengthResponse(Response.Status.OK, "application/json", manifest().toString())
            session.uri == "/api/file" && file.isFile ->
                newFixedLengthResponse(Response.Status.OK, "application/octet-stream", file.inputStream(), file.length())
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found")
        }
    }

    private fun manifest(): JSONObject {
        val lessons = root.listFiles()!!.filter { it.isDirectory }.sortedBy { it.name }.map { dir ->
            val items = dir.listFiles()!!.filter { it.isFile }.sortedBy { it.name }.map {
                JSONObject().put("title", it.nameWithoutExtension)
                    .put("path", "${dir.name}/${it.name}").put("size", it.length())
            }
            JSONObject().put("id", dir.name).put("title", dir.name).put("items", JSONArray(items))
        }
        return JSONObject().put("lessons", JSONArray(lessons))
    }
}
