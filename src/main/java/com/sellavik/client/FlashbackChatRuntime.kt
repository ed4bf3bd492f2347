/*
 * Ties one process-wide chat session to the app's foreground and background transitions. bind
 * stores the origin and application context, then registers a process lifecycle observer once.
 * Going to the foreground stops the background listener service and starts the session. Going to
 * the background hands listening to the service only when background listening is on and at least
 * one notify channel is set; otherwise it stops both. Preference changes re-sync the session's
 * joins and stop the service when background listening is off.
 */
package com.sellavik.client

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean

/** Bootstrap process-wide chat session + optional background listener service. */
object FlashbackChatRuntime {
    private val bound = AtomicBoolean(false)

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var origin: String = "https://relay-origin.example"

    fun bind(context: Context, origin: String) {
        this.origin = origin.trim().trimEnd('/')
        appContext = context.applicationContext
        // Later calls still update the origin and context, but they add no second observer and do
        // not start the session again.
        if (!bound.compareAndSet(false, true)) return

        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                onAppForeground()
            }

            override fun onStop(owner: LifecycleOwner) {
                onAppBackground()
            }
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        onAppForeground()
    }

    fun origin(): String = origin

    fun onNotifyPrefsChanged() {
        val ctx = appContext ?: return
        FlashbackChatSession.peek()?.refreshJoinsFromPrefs()
        if (!FlashbackChatPrefs.listenWhileBackground(ctx)) {
            ChatListenService.stop(ctx)
        }
    }

    private fun onAppForeground() {
        val ctx = appContext ?: return
        ChatListenService.stop(ctx)
        FlashbackChatSession.get(ctx, origin).start()
    }

    private fun onAppBackground() {
        val ctx = appContext ?: return
        val shouldStream = FlashbackChatPrefs.listenWhileBackground(ctx) &&
            FlashbackChatPrefs.notifyChannels(ctx).isNotEmpty()
        if (shouldStream) {
            ChatListenService.start(ctx, origin)
        } else {
            FlashbackChatSession.peek()?.stop()
            ChatListenService.stop(ctx)
        }
    }
}
