/*
 * Moves a HorizontalScrollView a few pixels on every Handler tick and wraps scrollX by the width
 * of the first copy of a duplicated row, so the motion loops. The running flag is set by start and
 * cleared by stop. The userPaused flag is set when the row is touched or a view inside it gains
 * focus; the tick is then cancelled and a resume is scheduled after an idle delay. Each runnable
 * is removed before it is reposted, so only one tick chain runs at a time.
 */
package com.sellavik.client

import android.content.ContentResolver
import android.os.Handler
import android.provider.Settings
import android.view.MotionEvent

/** Slow horizontal marquee for horizontally scrolling movie rows. */
class NowShowingMarquee(
  private val scroll: android.widget.HorizontalScrollView,
  private val firstSetWidthPx: () -> Int,
  private val main: Handler,
  private val pxPerTick: Int = DEFAULT_PX_PER_TICK,
  private val tickMs: Long = DEFAULT_TICK_MS,
  private val resumeIdleMs: Long = DEFAULT_RESUME_IDLE_MS
) {
  companion object {
    const val DEFAULT_PX_PER_TICK = 2
    const val DEFAULT_TICK_MS = 50L
    const val DEFAULT_RESUME_IDLE_MS = 4000L

    /**
     * An animator duration scale of 0 means animations are off; if the setting cannot be read, the
     * method assumes they are on.
     */
    fun animationsEnabled(resolver: ContentResolver): Boolean {
      return try {
        @Suppress("DEPRECATION")
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
      } catch (_: Exception) {
        true
      }
    }

    /** Wrap scrollX into the range of one duplicated row width. */
    fun wrapScrollX(scrollX: Int, firstSetWidthPx: Int): Int {
      // With no known width there is nothing to wrap by, so the value is only clamped to be
      // non-negative.
      if (firstSetWidthPx <= 0) return scrollX.coerceAtLeast(0)
      var x = scrollX
      // With width 1000, a scrollX of 1002 becomes 2 and -5 becomes 995.
      while (x >= firstSetWidthPx) x -= firstSetWidthPx
      while (x < 0) x += firstSetWidthPx
      return x
    }
  }

  private var running = false
  private var userPaused = false

  private val tick = object : Runnable {
    override fun run() {
      if (!running || userPaused) return
      val firstSetWidth = firstSetWidthPx()
      // The width is not known yet, for example before layout, so the tick keeps polling without
      // scrolling.
      if (firstSetWidth <= 0) {
        main.postDelayed(this, tickMs)
        return
      }
      val next = wrapScrollX(scroll.scrollX + pxPerTick, firstSetWidth)
      scroll.scrollTo(next, 0)
      main.postDelayed(this, tickMs)
    }
  }

  private val resume = Runnable {
    if (!running) return@Runnable
    userPaused = false
    // Removing a pending tick first keeps a second tick chain from starting.
    main.removeCallbacks(tick)
    main.post(tick)
  }

  fun start() {
    if (running) return
    running = true
    userPaused = false
    main.removeCallbacks(tick)
    main.removeCallbacks(resume)
    // Short delay before first motion.
    main.postDelayed(tick, 800L)
  }

  fun stop() {
    running = false
    userPaused = false
    main.removeCallbacks(tick)
    main.removeCallbacks(resume)
  }

  /** Pause while the user touches or focuses the row; resume after idle. */
  fun pauseForUser() {
    if (!running) return
    userPaused = true
    main.removeCallbacks(tick)
    main.removeCallbacks(resume)
    // Each interaction restarts the idle timer, so scrolling resumes resumeIdleMs after the last
    // touch (4000 ms by default).
    main.postDelayed(resume, resumeIdleMs)
  }

  /** Wire touch / focus pauses on the marquee scroll view. */
  fun attachInteractionListeners() {
    scroll.setOnTouchListener { _, event ->
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN,
        MotionEvent.ACTION_MOVE -> pauseForUser()
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pauseForUser()
      }
      // Returning false lets the scroll view still handle the touch itself.
      false
    }
    // Focus moving to any view inside the row, such as during D-pad navigation, pauses scrolling.
    scroll.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
      if (newFocus != null && isDescendant(scroll, newFocus)) pauseForUser()
    }
  }

  /**
   * Walks up the parent chain until it reaches root, or a parent that is not a View.
   */
  private fun isDescendant(root: android.view.View, child: android.view.View?): Boolean {
    var current = child
    while (current != null) {
      if (current === root) return true
      current = current.parent as? android.view.View
    }
    return false
  }
}
