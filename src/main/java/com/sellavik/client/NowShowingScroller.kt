/*
 * Horizontal scroller that steers D-pad focus among a fixed list of cards: right wraps from the
 * last card to the first, and left stops at the first card. Focus search and key dispatch apply
 * the same rule, and key presses on a card also pause the marquee.
 */
package com.sellavik.client

import android.view.View
import android.widget.HorizontalScrollView

class NowShowingScroller(
    private val cards: ArrayList<View>,
    private val shell: FlashbackNativeShell,
    context: android.content.Context,
) : HorizontalScrollView(context) {
    override fun focusSearch(focused: View?, direction: Int): View? {
        if (focused != null && cards.isNotEmpty()) {
            val idx = cards.indexOf(focused)
            // Focus outside the card list falls back to the default search.
            if (idx >= 0) {
                when (direction) {
                    // With three cards, right from index 2 gives (2 + 1) % 3 = 0; with a single
                    // card nothing is returned here and the default search runs.
                    View.FOCUS_RIGHT ->
                        if (cards.size > 1) return cards[(idx + 1) % cards.size]
                    View.FOCUS_LEFT ->
                        if (idx > 0) return cards[idx - 1]
                }
            }
        }
        return super.focusSearch(focused, direction)
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        if (event.action != android.view.KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        if (cards.isEmpty()) return super.dispatchKeyEvent(event)
        // Only key-down events on a focused card reach the handling below; all others go to the
        // default dispatch.
        val f = findFocus()
        val idx = cards.indexOf(f)
        if (idx < 0) return super.dispatchKeyEvent(event)
        // The marquee pauses for any key-down on a card, even keys not consumed below.
        shell.nowShowingMarquee?.pauseForUser()
        when (event.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (idx > 0) {
                    cards[idx - 1].requestFocus()
                    return true
                }
            }
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Moving right past the last card wraps around to the first one.
                if (cards.size > 1) {
                    cards[(idx + 1) % cards.size].requestFocus()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
