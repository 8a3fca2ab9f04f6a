package vn.torvotia.tvhub

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What the phone does and Robolectric leaves undone, for the start and the tests. */
object Host {
    /** Runs the main looper until [done] holds, while the app's IO work goes on. */
    fun settle(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "did not settle in $seconds s" }
            Thread.sleep(20)
        }
    }

    /** Creates the service that an activity asked to start, as Android would. */
    fun createStartedService(): ServiceController<HubService>? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            ?.let { Robolectric.buildService(HubService::class.java, it).create() }
}
