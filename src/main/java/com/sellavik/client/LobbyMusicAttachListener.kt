/*
 * Ties the lobby music poll to the layout's window attachment: attaching posts the poll to run
 * right away, and detaching removes any pending run.
 */
package com.sellavik.client

import android.view.View
import android.widget.LinearLayout

class LobbyMusicAttachListener(
    private val layout: LinearLayout,
    private val poll: LobbyMusicPoll,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        layout.post(poll)
    }

    override fun onViewDetachedFromWindow(v: View) {
        layout.removeCallbacks(poll)
    }
}
