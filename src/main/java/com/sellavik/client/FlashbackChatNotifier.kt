/*
 * Keeps a single coalesced chat notification for off-tab messages. onIncoming loads the stored
 * per-channel counts and last alert time from FlashbackChatPrefs and adds the new message. It then
 * asks decide for the title, the text and whether to alert, and writes the counts back, plus the
 * alert time when alerting. Finally it posts under one fixed id, so each post replaces the
 * previous one. clearDigest drops the stored counts and cancels the notification, so the next
 * message starts a fresh digest.
 */
package com.sellavik.client

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Off-tab chat activity alerts. A single digest notification rather than
 * one-per-message: the first message alerts immediately, then further
 * messages inside the quiet window silently UPDATE the same notification
 * in place. Once the quiet window since the last alert has passed, the
 * next message alerts again.
 */
object FlashbackChatNotifier {
    const val EXTRA_OPEN_CHAT = "flashback.openChat"
    const val EXTRA_CHAT_CHANNEL = "flashback.chatChannel"
    const val CHANNEL_ID = "flashback-chat"
    const val NOTIFICATION_ID = 74

    data class CoalesceDecision(
        val title: String,
        val text: String,
        val alert: Boolean,
        val counts: Map<String, Int>,
        val preferredChannel: String,
    )

    fun onIncoming(context: Context, msg: FlashbackChatMessage) {
        val app = context.applicationContext
        ensureChannel(app)
        val now = System.currentTimeMillis()
        /**
         * The stored setting is clamped to 1..120 minutes, so the window runs from 60,000 to
         * 7,200,000 ms.
         */
        val quietMs = FlashbackChatPrefs.quietMinutes(app) * 60_000L
        val last = FlashbackChatPrefs.lastAlertMs(app)
        val counts = FlashbackChatPrefs
            .decodeDigestCounts(FlashbackChatPrefs.digestJson(app))
        /**
         * The decoded map is mutable, so the incoming channel's count is raised in place, e.g.
         * {flashback=2} plus a flashback message becomes {flashback=3}.
         */
        counts[msg.channel] = (counts[msg.channel] ?: 0) + 1
        /**
         * Action messages read "* nick text" and others "<nick> text"; the line is cut to 160
         * chars before it joins the notification text.
         */
        val preview = (if (msg.kind == "action") "* ${msg.nick} ${msg.text}"
        else "<${msg.nick}> ${msg.text}").take(160)
        val decision = decide(
            counts = counts,
            preview = preview,
            lastChannel = msg.channel,
            nowMs = now,
            lastAlertMs = last,
            quietMs = quietMs,
        )
        FlashbackChatPrefs.setDigestJson(
            app,
            FlashbackChatPrefs.encodeDigestCounts(decision.counts),
        )
        /**
         * Only alerting posts move the last alert time, so a stream of silent updates cannot keep
         * pushing the quiet window forward.
         */
        if (decision.alert) {
            FlashbackChatPrefs.setLastAlertMs(app, now)
        }
        post(app, decision)
    }

    fun decide(
        counts: Map<String, Int>,
        preview: String,
        lastChannel: String,
        nowMs: Long,
        lastAlertMs: Long,
        quietMs: Long,
    ): CoalesceDecision {
        // A stored time of 0 means no alert yet. Example: with a 10-minute window (600,000 ms), a
        // last alert at 1,000,000 and now 1,500,000 gives 500,000 < 600,000, so the post is
        // silent.
        val alert = lastAlertMs <= 0L || (nowMs - lastAlertMs) >= quietMs
        // Newest activity wins the deep-link target; fall back to the
        // first buffered channel, then "flashback".
        val channels = counts.keys.sorted()
        val focus = FlashbackChatApi.normalizeChannel(
            lastChannel.ifBlank { channels.firstOrNull() ?: FlashbackChatApi.DEFAULT_CHANNEL })
        // Floored at 1 so the digest never reads "0 new" for an empty map.
        val total = counts.values.sum().coerceAtLeast(1)
        val title = if (channels.size <= 1) {
            "Chat activity in #$focus"
        } else {
            "Chat activity in ${channels.size} channels"
        }
        val text = if (channels.size <= 1) {
            preview
        } else {
            // Keys are sorted, so the two named channels are the alphabetically first, not the
            // busiest. Example: {a=2, b=1, c=4} with preview P gives "#a, #b + 1 more · 7 new ·
            // P".
            val head = channels.take(2).joinToString(", ") { "#$it" }
            val more = channels.size - 2
            val overview = if (more > 0) "$head + $more more" else head
            "$overview · $total new · $preview"
        }
        // The counts go back unchanged so the caller persists exactly what this text summarises;
        // the text is capped at 240 chars.
        return CoalesceDecision(
            title = title,
            text = text.take(240),
            alert = alert,
            counts = counts,
            preferredChannel = focus,
        )
    }

    /**
     * Only the stored counts are removed, not the last alert time, so a message soon after
     * clearing still posts silently until the quiet window ends.
     */
    fun clearDigest(context: Context) {
        val app = context.applicationContext
        FlashbackChatPrefs.clearDigest(app)
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        manager.cancel(NOTIFICATION_ID)
    }

    private fun post(context: Context, decision: CoalesceDecision) {
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_CHAT, true)
            putExtra(EXTRA_CHAT_CHANNEL, decision.preferredChannel)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the channel named by the latest post.
        val pending = PendingIntent.getActivity(
            context,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(decision.title)
            .setContentText(decision.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(decision.text))
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentIntent(pending)
            .setAutoCancel(true)
            // An update that alerts sounds again; a quiet one stays silent.
            .setOnlyAlertOnce(!decision.alert)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .also { if (!decision.alert) it.setSilent(true) }
            .build()
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return
        // The fixed NOTIFICATION_ID makes each post replace the previous digest instead of
        // stacking a new one.
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26; on earlier versions the builder's priority
        // applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only once, which leaves any importance or sound the user has set
        // on it untouched.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Flashback chat", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "IRC activity digests (coalesced)" },
        )
    }
}
