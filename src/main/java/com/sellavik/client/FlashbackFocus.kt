package com.sellavik.client

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.core.content.ContextCompat

/**
 * D-pad focus polish for Flashback. Gives interactive views a consistent focus ring
 * background + scale focus state, seeds initial focus, and scrolls focused children of
 * horizontal / vertical scroll containers into view so focus never lands off-screen.
 */
object FlashbackFocus {

    enum class Style {
        /** Primary call-to-action button */
        PRIMARY,
        /** Secondary button */
        SECONDARY,
        /** Row / card that is also a focus target */
        ROW,
        /** Pill (chip) */
        CHIP,
    }

    /**
     * Equip [view] with the Flashback focus ring + ensure >= 48dp height for non-chip styles.
     * Sets [contentDescription] when it is not blank; otherwise leaves it to the caller.
     */
    fun decorate(view: View, style: Style, contentDescription: String? = null) {
        view.isFocusable = true
        view.isClickable = true
        view.background = ContextCompat.getDrawable(
            view.context,
            when (style) {
                Style.PRIMARY -> R.drawable.fb_focus_primary
                Style.SECONDARY -> R.drawable.fb_focus_secondary
                Style.ROW -> R.drawable.fb_focus_row
                Style.CHIP -> R.drawable.fb_focus_chip
            }
        )
        if (!contentDescription.isNullOrBlank()) {
            view.contentDescription = contentDescription
        }
        // Scale pop on focus; the ring is the primary signal.
        view.setOnFocusChangeListener { v, gained ->
            val s = if (gained) 1.03f else 1.0f
            v.scaleX = s
            v.scaleY = s
            if (gained) ensureVisibleInScrollParents(v)
        }
        // 48dp minimum height for everything except chips.
        if (style != Style.CHIP) {
            val minPx = (48 * view.resources.displayMetrics.density).toInt()
            if (view.minimumHeight < minPx) view.minimumHeight = minPx
        } else {
            view.minimumHeight = 0
        }
    }

    /**
     * Default focus seed for a given screen. Posts to the next frame and requests focus on
     * [preferred] if it is still attached to a window by then.
     */
    fun seedFocus(preferred: View?) {
        if (preferred == null) return
        preferred.post {
            if (preferred.isAttachedToWindow) preferred.requestFocus()
        }
    }

    /**
     * Let focus pass to the children of a horizontal row container instead of the scroll
     * view itself.
     */
    fun keepFocusedChildVisible(scroll: HorizontalScrollView) {
        scroll.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        scroll.isFocusable = false
    }

    /** Vertical counterpart. */
    fun keepFocusedChildVisible(scroll: ScrollView) {
        scroll.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        scroll.isFocusable = false
    }

    /**
     * Walks up the parent chain, and for each HorizontalScrollView / ScrollView ancestor of
     * [focused], smoothly scrolls the focused view into the middle of its visible window.
     */
    private fun ensureVisibleInScrollParents(focused: View) {
        var p = focused.parent
        while (p is ViewGroup) {
            when (p) {
                is HorizontalScrollView -> {
                    val inner = p.getChildAt(0) as? ViewGroup ?: return
                    // Compute the focused view's X within the scroll-content (its child).
                    val viewportWidth = p.width
                    var x = 0
                    var ancestor: View? = focused
                    while (ancestor != null && ancestor !== inner) {
                        x += ancestor.left
                        ancestor = (ancestor.parent as? View)
                    }
                    val target = (x - (viewportWidth - focused.width) / 2).coerceAtLeast(0)
                    p.smoothScrollTo(target, 0)
                }
                is ScrollView -> {
                    val inner = p.getChildAt(0) as? ViewGroup ?: return
                    val viewportHeight = p.height
                    var y = 0
                    var ancestor: View? = focused
                    while (ancestor != null && ancestor !== inner) {
                        y += ancestor.top
                        ancestor = (ancestor.parent as? View)
                    }
                    val target = (y - (viewportHeight - focused.height) / 2).coerceAtLeast(0)
                    p.smoothScrollTo(0, target)
                }
            }
            p = p.parent
        }
    }
}
