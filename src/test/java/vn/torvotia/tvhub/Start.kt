/*
 * Runs the start screen once against a Portal over stubs/lessons and one FakeTv. It waits up to 60
 * seconds for discovery to end and for a sync outcome, then prints the TV status, the sync line
 * and each lesson row. It makes no assertions; its output is meant to be read.
 */
package vn.torvotia.tvhub

import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.FakeTv
import stubs.Portal

/** The README's start: the app on the phone, with the portal and the TV from stubs/. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val portal = Portal(File("stubs/lessons"), "lop-5a").apply { start() }
        val tv = FakeTv("TV lớp 5A", "uuid:tv-lop-5a").apply { start() }
        Prefs(RuntimeEnvironment.getApplication()).apply {
            serverUrl = portal.url
            hubToken = "lop-5a"
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The service is created by hand so that MediaServer runs while the screen works; it is
        // null if no start was requested.
        val service = Host.createStartedService()
        val status = main.findViewById<TextView>(R.id.tvStatus)
        val sync = main.findViewById<TextView>(R.id.tvSync)
        // Either sync outcome ends the wait, so a failing portal still prints its message.
        Host.settle(60) {
            !status.text.startsWith("📺 Đang tìm") &&
                (sync.text.startsWith("Đã cập nhật") || sync.text.startsWith("Không cập nhật"))
        }
        val list = main.findViewById<ListView>(R.id.listLessons)
        println("\n===== TV Hub =====\n${status.text}\n\n${sync.text}\n")
        for (i in 0 until (list.adapter?.count ?: 0)) println("• ${list.adapter.getItem(i)}")
        println("==================")
        // Stopping the service and both servers frees their ports for other tests in the same run.
        service?.destroy()
        tv.stop()
        portal.stop()
    }
}
