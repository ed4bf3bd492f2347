/*
 * Runs a started foreground service that starts the chat session for an origin and keeps the
 * process alive behind a silent, low-priority, ongoing notification. Callers use start and stop in
 * the companion. onStartCommand takes the origin from the intent, or from the runtime when the
 * intent has none. It then makes sure the notification channel exists, calls startForeground, and
 * only then starts the session. Tapping the notification opens MainActivity with the open-chat
 * extra. The service cannot be bound.
 */
package com.sellavik.client

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service that keeps the process-wide chat session streaming while the app is in the
 * background. Stopping the session is left to [FlashbackChatRuntime].
 */
class ChatListenService : android.app.Service() {

    companion object {
        const val EXTRA_ORIGIN = "origin"
        const val CHANNEL_ID = "flashback-chat-listen"
        /**
         * Used both as the foreground notification id and as the request code of the
         * notification's PendingIntent.
         */
        const val NOTIFICATION_ID = 75

        /**
         * The origin travels as an intent extra so onStartCommand can pass it to
         * FlashbackChatSession.get, including after a redelivery.
         */
        fun start(context: Context, origin: String) {
            val intent = Intent(context, ChatListenService::class.java).putExtra(EXTRA_ORIGIN, origin)
            // Android O and later require startForegroundService for a service that goes foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * One stopService ends a started service, however many start calls came before it.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, ChatListenService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra falls back to the runtime's current origin.
        val origin = intent?.getStringExtra(EXTRA_ORIGIN) ?: FlashbackChatRuntime.origin()
        // On API 26+ the channel has to exist before startForeground posts a notification to it.
        ensureChannel()
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the top instead of stacking
        // a new one, and the extra asks it to open chat.
        val open = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(FlashbackChatNotifier.EXTRA_OPEN_CHAT, true)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+, and UPDATE_CURRENT refreshes
        // the extras of an earlier intent that has the same request code.
        val pending = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Flashback chat")
            .setContentText("Listening for chat in the background")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentIntent(pending)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Comes before the session starts, because a service launched with startForegroundService
        // must call startForeground promptly.
        startForeground(NOTIFICATION_ID, notification)
        // Runs on every start command, including a redelivered one.
        FlashbackChatSession.get(this, origin).start()
        // Redelivered after a process kill, so the session comes back with the same origin.
        return START_REDELIVER_INTENT
    }

    private fun ensureChannel() {
        // Notification channels exist only on API 26+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Channel settings cannot be changed once the channel is created, so an existing channel
        // is left as it is.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Chat background listening", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "Shown while chat keeps listening in the background" },
        )
    }
}
