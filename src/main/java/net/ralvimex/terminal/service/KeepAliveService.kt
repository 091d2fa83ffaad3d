/*
 * A started, unbound foreground service that keeps a notification up and runs a keep-alive loop on
 * the main thread: keepAlive sends to all sessions, then schedules itself again. Each start
 * replaces the notification text and restarts the timer, and onDestroy stops the loop.
 */
package net.ralvimex.terminal.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import net.ralvimex.terminal.R
import net.ralvimex.terminal.TerminalApp
import net.ralvimex.terminal.ui.settings.TerminalSettings

/**
 * Foreground service that runs while at least one session is connected. Its notification shows the
 * count of connected sessions, and it sends SSH keep-alives every keep-alive interval.
 */
class KeepAliveService : Service() {

    private val handler = Handler(Looper.getMainLooper())

    private val keepAlive = object : Runnable {
        override fun run() {
            (application as TerminalApp).sessionManager.sendKeepAliveAll()
            scheduleKeepAlive()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra or a null intent counts as 0, shown as "0 sessions connected"; 1 gives
        // the singular text.
        val count = intent?.getIntExtra("session_count", 0) ?: 0
        // Creating an existing channel again does not duplicate it, so repeating this on every
        // start leaves one channel.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW).apply {
                description = getString(R.string.notification_channel_description)
            }
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(if (count == 1) "1 session connected" else "$count sessions connected")
            .setOngoing(true)
            .build()
        // The same nonzero id on each start updates one notification in place.
        startForeground(NOTIFICATION_ID, notification)
        scheduleKeepAlive()
        return START_NOT_STICKY
    }

    private fun scheduleKeepAlive() {
        // Removing first keeps repeated starts from stacking parallel loops.
        handler.removeCallbacks(keepAlive)
        // The interval is in seconds and is read each time, so a change applies from the next
        // send; for example, 30 gives 30000 ms.
        handler.postDelayed(keepAlive, TerminalSettings.getInstance(this).keepAliveInterval * 1000L)
    }

    override fun onDestroy() {
        handler.removeCallbacks(keepAlive)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "ssh_sessions"
        private const val NOTIFICATION_ID = 1
    }
}
