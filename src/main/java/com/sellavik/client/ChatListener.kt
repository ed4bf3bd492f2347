/*
 * Maps chat session callbacks onto the chat screen: connection states become status text, state
 * changes and greetings fill an empty nickname field, messages are appended through the shell, and
 * topics update the header only for the active channel.
 */
package com.sellavik.client

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class ChatListener(
    private val status: TextView,
    private val session: FlashbackChatSession,
    private val nickInput: EditText,
    private val chatServerHost: String,
    private val shell: FlashbackNativeShell,
    private val msgCol: LinearLayout,
    private val msgScroll: ScrollView,
    private val topicView: TextView,
) : FlashbackChatSession.Listener {
    override fun onState(state: String) {
        // "error" and "closed" both read as reconnecting; any unlisted state string is shown as it
        // is.
        status.text = when (state) {
            "connecting" -> "Connecting…"
            "open" -> FlashbackNativeShell.connectedStatus(chatServerHost)
            "error" -> "Reconnecting…"
            "closed" -> "Reconnecting…"
            "stopped" -> "Disconnected"
            else -> state
        }
        // Fills the nickname field only while it is empty, so a nickname the user already typed is
        // never overwritten.
        if (session.currentNick().isNotBlank() && nickInput.text.isNullOrBlank()) {
            nickInput.setText(session.currentNick())
        }
    }

    override fun onHello(nick: String) {
        status.text = FlashbackNativeShell.connectedStatus(chatServerHost)
        if (nickInput.text.isNullOrBlank()) nickInput.setText(nick)
    }

    override fun onMessage(msg: FlashbackChatMessage) {
        FlashbackNativeShell.appendChatMessage(shell, msgCol, msgScroll, msg)
    }

    override fun onTopic(channel: String, topic: String) {
        // A topic for any other channel, or a blank topic, leaves the header as it was.
        if (channel == shell.chatActiveChannel && topic.isNotBlank()) {
            topicView.text = "#$channel — $topic"
        }
    }
}
