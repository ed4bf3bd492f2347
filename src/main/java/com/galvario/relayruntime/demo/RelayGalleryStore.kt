package com.galvario.relayruntime.demo

import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide gallery store: images are registered here and the
 * lightbox navigates this list.
 */
object RelayGalleryStore {
    data class Image(val src: String, val alt: String = "", val highResSrc: String = "")

    private val images = CopyOnWriteArrayList<Image>()
    @Volatile
    private var overrideList: List<Image>? = null
    @Volatile
    private var index: Int = -1
    @Volatile
    private var open: Boolean = false
    @Volatile
    private var dialog: AlertDialog? = null

    fun register(src: String, alt: String = "", highResSrc: String = "") {
        if (src.isEmpty()) return
        if (images.any { it.src == src }) return
        images.add(Image(src = src, alt = alt, highResSrc = highResSrc))
    }

    fun unregister(src: String) {
        images.removeAll { it.src == src }
    }

    /** Open the lightbox starting at `src`. Falls back to a one-image
     *  list wrapping `src` if the store doesn't already know it. */
    fun openAt(src: String) {
        val list = activeList()
        val i = list.indexOfFirst { it.src == src }
        if (i < 0) {
            overrideList = listOf(Image(src = src))
            index = 0
        } else {
            overrideList = null
            index = i
        }
        open = true
    }

    fun close() {
        open = false
        overrideList = null
        dialog?.dismiss()
        dialog = null
    }

    fun next() {
        val list = activeList(); if (list.size <= 1) return
        index = (index + 1) % list.size
    }

    fun prev() {
        val list = activeList(); if (list.size <= 1) return
        index = (index - 1 + list.size) % list.size
    }

    val isOpen: Boolean get() = open

    fun current(): Image? {
        if (!open) return null
        val list = activeList()
        return if (index in list.indices) list[index] else null
    }

    private fun activeList(): List<Image> = overrideList ?: images.toList()

    /** Resolve the URL to use when rendering the lightbox: if a
     *  `highResSrc` is set, the lightbox opens the high-res version,
     *  otherwise `src`. */
    fun displaySrc(img: Image): String = if (img.highResSrc.isNotEmpty()) img.highResSrc else img.src

    // ---- Bind / open -----------------------------------------------

    /** Bind `src` into `imageView`, retrying with a cache-busted URL
     *  on each retry (exp-backoff). Resolves site-relative `src`
     *  values through [RelayMediaUrls]. */
    fun bindImage(view: ImageView, src: String, maxAttempts: Int = 6) {
        if (src.isBlank()) return
        loadWithRetry(view, src, maxAttempts)
    }

    /** Register `src` (so the lightbox can navigate), open it, and show
     *  a dialog hosting the viewer. */
    fun openLightbox(context: Context, src: String, alt: String = "") {
        if (src.isBlank()) return
        register(src, alt = alt)
        openAt(src)
        presentIfOpen(context)
    }

    /** Reconcile the visible dialog with the current store state.
     *  Opens/updates if `open == true` and a current image is set;
     *  dismisses otherwise. */
    fun presentIfOpen(context: Context) {
        if (!open) {
            dialog?.dismiss(); dialog = null; return
        }
        val img = current() ?: return

        dialog?.dismiss()

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#E6000000"))
            setPadding(24, 48, 24, 48)
        }
        val counter = TextView(context).apply {
            setTextColor(0xFFCCCCCC.toInt()); textSize = 12f
            text = "${index + 1} / ${activeList().size}${img.src}"
        }
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            contentDescription = img.alt.ifEmpty { "Gallery image" }
        }
        val footer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
        }
        val btnPrev = TextView(context).apply {
            text = "Prev"; setTextColor(0xFFFFFFFF.toInt()); textSize = 32f
            setPadding(48, 16, 48, 16)
            setOnClickListener { prev(); presentIfOpen(context) }
        }
        val btnClose = TextView(context).apply {
            text = "Close"; setTextColor(0xFFFFFFFF.toInt()); textSize = 24f
            setPadding(48, 16, 48, 16)
            setOnClickListener { close() }
        }
        val btnNext = TextView(context).apply {
            text = "Next"; setTextColor(0xFFFFFFFF.toInt()); textSize = 32f
            setPadding(48, 16, 48, 16)
            setOnClickListener { next(); presentIfOpen(context) }
        }
        footer.addView(btnPrev); footer.addView(btnClose); footer.addView(btnNext)
        val caption = TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt()); textSize = 14f
            gravity = android.view.Gravity.CENTER
            text = img.alt
        }

        root.addView(counter)
        // image centered inside a FrameLayout that takes the remaining height
        val imgWrap = FrameLayout(context).apply {
            addView(image, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER,
            ))
        }
        root.addView(imgWrap, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
        ))
        root.addView(footer)
        if (img.alt.isNotEmpty()) root.addView(caption)

        loadWithRetry(image, displaySrc(img))

        val d = AlertDialog.Builder(context)
            .setView(root)
            .setOnCancelListener { close() }
            .create()
        d.show()
        dialog = d
    }

    /** Load a bitmap from [rawSrc] into [iv], retrying with cache-busted
     *  URLs on failure (exponential backoff). Runs the actual fetch on a
     *  background thread. */
    private fun loadWithRetry(iv: ImageView, rawSrc: String, maxAttempts: Int = 6) {
        val resolved = RelayMediaUrls.resolve(rawSrc) ?: rawSrc
        Thread {
            repeat(maxAttempts) { attempt ->
                val attemptUrl = cacheBust(resolved, attempt)
                try {
                    val bytes = URL(attemptUrl).openStream().use { it.readBytes() }
                    val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bm != null) {
                        iv.post { iv.setImageBitmap(bm) }
                        return@Thread
                    }
                } catch (_: Exception) { /* retry */ }
                if (attempt + 1 < maxAttempts) {
                    try { Thread.sleep(backoffMs(attempt)) } catch (_: InterruptedException) { return@Thread }
                }
            }
        }.start()
    }

    /** Rebuilds the URL with the attempt number appended to its query,
     *  keeping any fragment; the first attempt uses the URL as is. */
    private fun cacheBust(url: String, attempt: Int): String {
        if (attempt <= 0) return url
        val hashIdx = url.indexOf('#')
        val pathPart = if (hashIdx >= 0) url.substring(0, hashIdx) else url
        val fragment = if (hashIdx >= 0) url.substring(hashIdx) else ""
        val qIdx = pathPart.indexOf('?')
        val base = if (qIdx >= 0) pathPart.substring(0, qIdx) else pathPart
        val existing = if (qIdx >= 0) pathPart.substring(qIdx + 1) else ""
        val params = existing.split('&')
            .filter { it.isNotEmpty() && !it.startsWith("_rg=") }
            .toMutableList()
        params.add("_rg=$attempt")
        return "$base?${params.joinToString("&")}$fragment"
    }

    private fun backoffMs(attempt: Int): Long = when {
        attempt <= 0 -> 250L; attempt == 1 -> 500L; attempt == 2 -> 1000L; attempt == 3 -> 2000L; else -> 4000L
    }
}
