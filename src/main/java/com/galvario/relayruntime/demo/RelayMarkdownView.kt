/*
 * Renders markdown in a TextView through one Markwon instance per view, built with linkify,
 * strikethrough and a heading-size theme. The colour properties push each new value straight to
 * the view, and the init block applies the defaults, 15sp text and 1.3x line spacing. setMarkdown
 * renders through Markwon, while setPlainFallback skips it.
 */
package com.galvario.relayruntime.demo

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.linkify.LinkifyPlugin

/**
 * Markdown-rendering `TextView`. Forwards the raw markdown string to
 * Markwon (linkify + strikethrough) so markdown gets proper
 * bold/italic/lists/links.
 */
class RelayMarkdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    var bodyColor: Int = DEFAULT_BODY
        set(value) { field = value; setTextColor(value) }

    var linkColor: Int = DEFAULT_LINK
        set(value) { field = value; setLinkTextColor(value) }

    private val markwon: Markwon = Markwon.builder(context)
        .usePlugin(LinkifyPlugin.create())
        .usePlugin(StrikethroughPlugin.create())
        .usePlugin(object : AbstractMarkwonPlugin() {
            // Multipliers scale heading levels one to six against the body size, so an H2 over the
            // 15sp body comes out near 20sp.
            override fun configureTheme(builder: MarkwonTheme.Builder) {
                // No theme link colour: link spans take the view's, which [linkColor] sets.
                builder
                    .headingBreakHeight(0)
                    .headingTextSizeMultipliers(
                        floatArrayOf(1.6f, 1.35f, 1.15f, 1.05f, 1.0f, 0.95f)
                    )
            }
        })
        .build()

    /**
     * Initial property values never run their setters, so the defaults must be applied here.
     */
    init {
        setTextColor(bodyColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        setLineSpacing(0f, 1.3f)
        setLinkTextColor(linkColor)
    }

    fun setMarkdown(md: String) {
        // Trimming removes leading and trailing whitespace before rendering.
        markwon.setMarkdown(this, md.trim())
    }

    /** Sets plain text without markdown rendering. */
    fun setPlainFallback(text: String) {
        setText(text)
    }

    companion object {
        private val DEFAULT_BODY = Color.parseColor("#f5e6be")
        private val DEFAULT_LINK = Color.parseColor("#e8c872")
    }
}
