/*
 * Self-rescheduling poll that refreshes the lobby caption, and also the lobby audio when the mode
 * is the default one, every 45 seconds while the layout stays attached.
 */
package com.sellavik.client

import android.widget.LinearLayout
import android.widget.TextView

class LobbyMusicPoll(
    private val layout: LinearLayout,
    private val shell: FlashbackNativeShell,
    private val todayLine: TextView,
    private val nowPlaying: TextView,
) : Runnable {
    override fun run() {
        // Once the layout is detached it returns without reposting, which ends the loop.
        if (!layout.isAttachedToWindow) return
        val current = FlashbackLobbyPrefs.mode(layout.context)
        FlashbackNativeShell.syncLobbyCaption(todayLine, nowPlaying, shell, current)
        if (current == FlashbackLobbyPrefs.MODE_DEFAULT) {
            shell.lobbyAudio?.refresh()
        }
        layout.postDelayed(this, 45_000L)
    }
}
