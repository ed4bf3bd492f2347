/*
 * Builds the dark theater backdrop view and the gradient drawables used behind content.
 * createBackdrop stacks a full-screen ImageView, whose picture comes from the stored theme, under
 * a glow view whose alpha pulses without end. applyTheme later finds that ImageView again by its
 * tag and swaps its drawable. Theme strings always go through FlashbackTheaterPrefs.normalize
 * first, so any unknown value falls back to the velvet picture.
 */
package com.sellavik.client

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Soft house backdrop — two themes, with a breathing glow light.
 */
object FlashbackTheaterChrome {
    /**
     * Set on the backdrop ImageView so findBackdropImage can locate it later; any ImageView
     * carrying an equal tag would be matched the same way.
     */
    private const val TAG_BACKDROP_IMAGE = "fb_theater_bg_image"

    private val house = Color.parseColor("#0d0505")
    private val glowCenter = Color.parseColor("#1Fd4a574")

    /**
     * Both gradient stops are the same color, so this paints a flat fill rather than a visible
     * gradient.
     */
    fun houseBackground(): GradientDrawable = GradientDrawable().apply {
        colors = intArrayOf(house, house)
    }

    fun sidebarBackground(): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(
            Color.parseColor("#2a1218"),
            Color.parseColor("#1a0a0c"),
            Color.parseColor("#120608"),
        ),
    )

    fun contentScrim(): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(
            Color.parseColor("#E60d0505"),
            Color.parseColor("#B30d0505"),
            Color.parseColor("#CC0d0505"),
        ),
    )

    /**
     * Because normalize maps everything except "classic" to velvet, inputs such as "VELVET", "" or
     * "neon" all select the velvet drawable.
     */
    fun backdropDrawableRes(theme: String): Int =
        when (FlashbackTheaterPrefs.normalize(theme)) {
            FlashbackTheaterPrefs.THEME_CLASSIC -> R.drawable.fb_theater_bg_classic
            else -> R.drawable.fb_theater_bg_velvet
        }

    /** Creates house backdrop; call [applyTheme] when theme changes. */
    fun createBackdrop(context: Context): View {
        // Not clickable, not focusable and hidden from accessibility, so the backdrop only
        // decorates and does not take input or focus from the views above it.
        val root = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(house)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            isClickable = false
            isFocusable = false
        }

        // The picture is read from the stored preference only once, here. Later preference changes
        // show up only if the caller calls applyTheme.
        val theme = FlashbackTheaterPrefs.theme(context)
        val bg = ImageView(context).apply {
            tag = TAG_BACKDROP_IMAGE
            setImageResource(backdropDrawableRes(theme))
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        root.addView(bg)

        // The box is 640×280 dp, pinned top-center 48 dp down, and the gradient is centered in it
        // with a 420 dp radius. At the left and right edges (320 dp out) the fade is only about
        // 76% done, so the glow is cut off by the box edges.
        val glow = View(context).apply {
            background = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                colors = intArrayOf(glowCenter, Color.TRANSPARENT)
                setGradientCenter(0.5f, 0.5f)
                gradientRadius = dp(context, 420).toFloat()
            }
            layoutParams = FrameLayout.LayoutParams(dp(context, 640), dp(context, 280)).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                topMargin = dp(context, 48)
            }
            // The animator below starts at once with no delay, so 0.7 is replaced by 0.45 almost
            // immediately.
            alpha = 0.7f
        }
        // Each half-swing lasts 5.5 s and REVERSE repeats forever, so one dim-bright-dim cycle
        // takes 11 s; nothing here cancels the animator.
        startBreathe(glow, 0.45f, 0.85f, 5500L, 0L)
        root.addView(glow)

        return root
    }

    /**
     * A null theme means the stored preference is used. If no tagged ImageView is found, the call
     * does nothing.
     */
    fun applyTheme(backdropRoot: View, theme: String? = null) {
        val context = backdropRoot.context
        val resolved = FlashbackTheaterPrefs.normalize(
            theme ?: FlashbackTheaterPrefs.theme(context),
        )
        val image = findBackdropImage(backdropRoot) ?: return
        image.setImageResource(backdropDrawableRes(resolved))
    }

    /**
     * Depth-first search in child order; the first match wins.
     */
    private fun findBackdropImage(root: View): ImageView? {
        if (root is ImageView && root.tag == TAG_BACKDROP_IMAGE) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val hit = findBackdropImage(root.getChildAt(i))
                if (hit != null) return hit
            }
        }
        return null
    }

    private fun startBreathe(
        card: View,
        from: Float,
        to: Float,
        durationMs: Long,
        startDelay: Long,
    ) {
        ObjectAnimator.ofFloat(card, View.ALPHA, from, to).apply {
            duration = durationMs
            this.startDelay = startDelay
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    /**
     * Converts dp to pixels for the screen density and truncates; at density 1.5, 420 dp gives 630
     * px.
     */
    private fun dp(context: Context, value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            context.resources.displayMetrics,
        ).toInt()
}
