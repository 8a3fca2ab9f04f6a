/*
 * Keeps MediaServer serving the media folder on Hub.MEDIA_PORT in the foreground for as long as
 * the service lives. onCreate creates the notification channel, calls startForeground and then
 * starts the server; onDestroy stops the server. start and quit in the companion send the start
 * and stop requests for the service.
 */
package vn.torvotia.tvhub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Runs MediaServer over the downloaded media while it lives, in the foreground. */
class HubService : Service() {
    private var server: MediaServer? = null

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before startForeground posts a notification on it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "TV Hub", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("TV Hub đang phục vụ bài giảng cho TV")
            .build())
        // A CloudSync is built only to get the media folder that sync downloads into, so the
        // server and the downloads use the same path.
        server = MediaServer(CloudSync(this, Prefs(this)).mediaDir, Hub.MEDIA_PORT).apply { start() }
    }

    override fun onDestroy() {
        server?.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "hub"

        fun start(context: Context) {
            // startForegroundService requires the service to call startForeground soon after it
            // starts, which onCreate does.
            context.startForegroundService(Intent(context, HubService::class.java))
        }

        fun quit(context: Context) {
            context.stopService(Intent(context, HubService::class.java))
        }
    }
}
