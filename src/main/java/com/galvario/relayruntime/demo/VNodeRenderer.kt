/*
 * Turns a JSON tree of `Element`, `Text` and `Empty` wrapper nodes into Android views. `render`
 * clears the target container and hands the string to `parseAndBuild`, which dispatches on the
 * wrapper key. `buildElement` picks a widget by tag, styles it in `applyProps`, then fills it from
 * its children through `addChildren`, which calls `parseAndBuild` again and passes the resolved
 * text colour down the tree. Two pieces of state outlive a single render: one reusable video
 * player view, and the `siteNavigator` callback that clicks and runtime redirects use for
 * same-site navigation. Images load on background threads and post decoded bitmaps back to their
 * views.
 */
package com.galvario.relayruntime.demo

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.galvario.relayruntime.RelayRuntime

import java.net.URL

/**
 * Renders a VNode JSON tree into an Android [View] hierarchy.
 *
 *  - handling of style props (color, sizing, flex-like direction, padding,
 *    background colors, borders, text props, etc.)
 *  - VNode wrapper shapes (Element vs Text vs Empty)
 *  - `relay-video-player` → [RelayVideoPlayerView]
 *  - `relay-hook-renderer` → [HookRenderer]
 *  - per-tag layout choice:
 *      - DIV / FRAGMENT / SECTION → LinearLayout vertical (horizontal with
 *        `flexDirection: row`)
 *      - SPAN / P / TEXT → TextView; `<a>` → TextView when it only has text
 *        children, else LinearLayout
 *      - BUTTON → clickable TextView
 *      - IMG → ImageView with image-load retry
 */
class VNodeRenderer(private val context: Context) {
    /**
     * Holds at most one player across renders, so a re-rendered tree that still contains a video
     * gets the same view back with new props. A new one is created only after this one reports
     * `released`.
     */
    private var liveVideo: RelayVideoPlayerView? = null

    /** When set, internal site paths (e.g. {@code /item/…}) navigate the SPA. */
    var siteNavigator: ((String) -> Unit)? = null

    /**
     * Parse [vnodeJson] and render it into [container].
     *
     * Returns `true` if data was rendered into the container.
     */
    fun render(vnodeJson: String, container: ViewGroup, onRenderRequested: () -> Unit): Boolean {
        // Any exception from parsing or building is caught below and turned into a red message in
        // the container, so callers only see the boolean result.
        return try {
            Log.d(TAG, "VNodeRenderer.render: input len=${vnodeJson.length}, preview=${vnodeJson.take(150)}...")
            // Clearing happens before parsing, so an unrecognised format (the `false` path just
            // below) leaves the container empty rather than showing the previous tree.
            container.removeAllViews()
            // The root starts with no inherited colour, so text falls back to black unless some
            // ancestor style sets `color`.
            val view = parseAndBuild(vnodeJson, onRenderRequested, inheritedColor = null)
                ?: run {
                    Log.e(TAG, "VNodeRenderer.render: parseAndBuild returned null (unknown VNode format)")
                    // This `return` sits inside an inline `run` lambda and exits `render` itself,
                    // so the view is never added.
                    return false
                }
            // The root always gets full width and wrap-content height, replacing whatever params
            // the built view carried, including the player's preset height when the root is a
            // video.
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            container.addView(view)
            Log.d(TAG, "VNodeRenderer.render: OK")
            true
        } catch (e: org.json.JSONException) {
            Log.e(TAG, "VNodeRenderer.render: JSON parse error", e)
            Log.e(TAG, "VNodeRenderer.render: input was: ${vnodeJson.take(500)}")
            showRenderError(container, "Parse error: ${e.message}")
            false
        } catch (e: Exception) {
            Log.e(TAG, "VNodeRenderer.render: error", e)
            showRenderError(container, "Render error: ${e.message}")
            false
        }
    }

    /**
     * Padding here is 48 raw pixels, not converted through `dp`.
     */
    private fun showRenderError(container: ViewGroup, msg: String) {
        container.removeAllViews()
        val tv = TextView(context).apply {
            text = msg
            setTextColor(Color.RED)
            setPadding(48, 48, 48, 48)
        }
        container.addView(tv)
    }

    @Throws(org.json.JSONException::class)
    private fun parseAndBuild(json: String, onRenderRequested: () -> Unit, inheritedColor: Int?): View? {
        try {
            val obj = org.json.JSONObject(json)
            return when {
                // Element shape: { "Element": { ... } }
                obj.has("Element") -> {
                    val el = obj.getJSONObject("Element")
                    buildElement(el, onRenderRequested, inheritedColor)
                }
                // Text node shape: { "Text": "..." }
                obj.has("Text") -> {
                    val text = obj.getString("Text")
                    buildText(text, inheritedColor)
                }
                // Empty shape: { "Empty": ... }
                obj.has("Empty") -> {
                    Log.w(TAG, "VNodeRenderer.parseAndBuild: Empty vnode — hook produced no element tree")
                    // An Empty node yields a visible grey hint rather than null, so `render` still
                    // reports success for it.
                    TextView(context).apply {
                        text = "Empty render (hook returned no UI). Check dynamic import paths match module map keys (e.g. hooks/home.jsx)."
                        setTextColor(Color.GRAY)
                        setPadding(dp(16), dp(16), dp(16), dp(16))
                    }
                }
                else -> {
                    // Returning null makes `render` report failure, while `addChildren` silently
                    // skips such a child.
                    val keys = obj.keys().asSequence().toList()
                    Log.w(TAG, "VNodeRenderer.parseAndBuild: unknown format keys=$keys")
                    null
                }
            }
        } catch (e: org.json.JSONException) {
            Log.e(TAG, "VNodeRenderer.parseAndBuild: JSON error on '$json'", e)
            throw e
        }
    }

    @Throws(org.json.JSONException::class)
    private fun buildElement(el: org.json.JSONObject, onRenderRequested: () -> Unit, inheritedColor: Int?): View {
        // A missing tag means `div` (vertical LinearLayout), and missing props become an empty
        // object, so the `propString` calls below need no null checks.
        val tag = el.optString("tag", "div")
        val props = el.optJSONObject("props") ?: org.json.JSONObject()
        val children = el.optJSONArray("children")
        // `style` is null when there is no `style` prop; every later read goes through `?.` or a
        // helper that returns null or the fallback for a null style.
        val style = styleFromProps(props)

        // Fixed/absolute positioned elements are not rendered natively.
        val position = style?.let { styleValue(it, "position").lowercase() } ?: ""
        // The hidden placeholder is still added by `addChildren`, so it stays in the hierarchy but
        // takes no space.
        if (position == "fixed" || position == "absolute") {
            return View(context).apply { visibility = View.GONE }
        }

        // Own CSS color wins; otherwise the parent's color is inherited.
        val color = parseCssColor(style?.let { styleValue(it, "color") } ?: "") ?: inheritedColor
        val textColor = color ?: Color.BLACK

        // Skip `<script>`/`<link>`/`<meta>`; these have no native rendering.
        when (tag.lowercase()) {
            "script", "link", "meta", "style", "noscript" -> return View(context).apply {
                visibility = View.GONE
            }
            "relay-hook-renderer" -> return buildNestedHookRenderer(props, onRenderRequested)
            "relay-video-player" -> return buildRelayVideoPlayer(props, onRenderRequested)
            "relay-pop-image" -> return buildRelayPopImage(props, onRenderRequested)
            "relay-image-gallery" -> return buildRelayImageGallery()
        }

        // Candidates are tried in order master, `data-src`, web, mobile, then `src`, and the first
        // non-blank one wins.
        if (!propString(props, "data-relay-park-native").isNullOrEmpty()) {
            val src = firstMediaSrc(
                propString(props, "data-src-master"),
                propString(props, "data-src"),
                propString(props, "data-src-web"),
                propString(props, "data-src-mobile"),
                propString(props, "src"),
            )
            // For example `clip.mp4?t=3` passes because of the `.mp4?` check. A non-media source
            // falls through to normal tag rendering, including the children.
            if (!src.isNullOrEmpty() && looksLikeMedia(src)) {
                // A media-like src parked natively is hosted directly in a player view
                // instead of falling through to normal tag rendering.
                val resolvedSubtitlesJson = propString(props, "subtitlesJson")
                    ?.takeIf { it.isNotEmpty() && it != "[]" }
                    ?: propString(props, "data-subtitles-json")?.takeIf { it.isNotEmpty() && it != "[]" }

                // The player gets a fresh props object with only `src` and optional subtitles; the
                // host's style, click handler and other props are not passed on.
                val videoProps = org.json.JSONObject().apply {
                    put("src", src)
                    // Preserve optional subtitles if present on the host.
                    if (resolvedSubtitlesJson != null) put("subtitlesJson", resolvedSubtitlesJson)
                }
                return buildRelayVideoPlayer(videoProps, onRenderRequested)
            }
        }

        // Tested before the tag switch, so any tag with the scroll marker or scrolling row CSS
        // becomes a HorizontalScrollView and skips its tag-specific handling.
        if (wantsHorizontalScroll(props)) {
            return buildHorizontalRow(props, children, onRenderRequested)
        }

        val view: View = when (tag.lowercase()) {
            "img" -> {
                val src = propString(props, "src") ?: ""
                // The query is stripped before the extension check, so `logo.svg?v=2` still counts
                // as an SVG.
                val path = src.substringBefore('?')
                val svgRes = if (path.endsWith(".svg")) {
                    // `getIdentifier` returns 0 when that drawable is not in the package; the code
                    // then takes the alt-text branch below.
                    context.resources.getIdentifier("ic_brand_mark", "drawable", context.packageName)
                } else 0

                if (svgRes != 0) {
                    // The mark is a square: style height, else style width, else 42dp. Style
                    // numbers are used as raw pixels, so `height: 30` gives a 30px square.
                    val h = styleInt(style, "height")?.takeIf { it > 0 }
                        ?: styleInt(style, "width")?.takeIf { it > 0 }
                        ?: dp(42)

                    // Mark and alt text sit side by side, centred vertically, with 8dp between
                    // them.
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL

                        addView(
                            ImageView(context).apply {
                                setImageResource(svgRes)
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                adjustViewBounds = true
                            },
                            LinearLayout.LayoutParams(h, h),
                        )

                        val alt = propString(props, "alt") ?: ""
                        if (alt.isNotEmpty()) {
                            addView(
                                TextView(context).apply {
                                    text = alt
                                    setTextColor(textColor)
                                    setIncludeFontPadding(false)
                                },
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                ).also { it.marginStart = dp(8) },
                            )
                        }
                    }
                } else if (path.endsWith(".svg")) {
                    // SVGs cannot be decoded; show the alt text instead.
                    TextView(context).apply {
                        // An SVG without the bundled drawable becomes plain text. An empty `alt`
                        // yields an empty TextView.
                        text = propString(props, "alt") ?: ""
                        setTextColor(textColor)
                        setIncludeFontPadding(false)
                    }
                } else {
                    // The raster ImageView starts blank; `loadImage` fills it later from `src`.
                    ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        adjustViewBounds = true
                    }
                }
            }
            "strong", "i", "p", "span", "text", "label", "small", "b", "em", "code" -> {
                // Inline text tags get their text later from `textContent`, which flattens all
                // descendant text into this one view.
                TextView(context).apply {
                    setTextColor(textColor)
                    setIncludeFontPadding(false)
                }
            }
            "h1" -> TextView(context).apply {
                // `textSize` takes sp, so h1 renders at 28sp.
                textSize = headingSize(tag)
                setTextColor(textColor)
                setIncludeFontPadding(false)
            }
            "h2", "h3", "h4", "h5", "h6" -> TextView(context).apply {
                textSize = headingSize(tag)
                setTextColor(textColor)
                setIncludeFontPadding(false)
            }
            "button" -> TextView(context).apply {
                setTextColor(textColor)
                setIncludeFontPadding(false)
                gravity = Gravity.CENTER
                isClickable = true
            }
            "input", "checkbox" -> {
                // `type` is only consulted for `input`. Any other input type becomes a `Button`,
                // which is a TextView, so it receives its children's text.
                val inputType = propString(props, "type")?.lowercase()
                if (tag.equals("checkbox", ignoreCase = true) || inputType == "checkbox") {
                    CheckBox(context)
                } else {
                    Button(context)
                }
            }
            "a" -> {
                // Links are inline on web: collapse to a TextView when they contain only text.
                if (textOnly(children)) {
                    TextView(context).apply {
                        setTextColor(textColor)
                        setIncludeFontPadding(false)
                    }
                } else {
                    LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                }
            }
            "div", "main", "section", "view", "header", "footer", "fragment" ->
                LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // Scroll wrappers scroll vertically.
            "scroll", "scrollview" -> {
                // The ScrollView holds one inner vertical LinearLayout; children are added to that
                // inner layout further down via `getChildAt(0)`.
                ScrollView(context).also { sv ->
                    sv.addView(LinearLayout(sv.context).apply {
                        orientation = LinearLayout.VERTICAL
                    })
                }
            }
            else -> LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        }

        // Must run before the child pass: `flexDirection: row` re-orients the LinearLayout here,
        // and the orientation read below decides gap axis and space-between handling.
        applyProps(view, tag, props, onRenderRequested)

        // Only the raster `img` branch yields a bare ImageView; the SVG layout and alt TextView
        // branches never start a download.
        if (view is ImageView) {
            loadImage(view, propString(props, "src"))
        }

        // Runs after `applyProps`, so clickability added for `onClick` or `href` already counts as
        // interactive.
        markFocusable(view, tag, props)

        // Render children.
        if (children != null) {
            val container: ViewGroup

            if (view is ViewGroup) {
                // Children of a ScrollView go into its inner layout; the ScrollView itself is only
                // used if that layout is missing.
                container = if (view is ScrollView) {
                    (view.getChildAt(0) as? LinearLayout) ?: view
                } else {
                    view
                }
                val style = styleFromProps(props)
                // Gap uses the axis of the layout: a row with `gap: 8` and no `spaceX` gets an 8px
                // left margin before every child after the first.
                val isHorizontalFlex = (view is LinearLayout && view.orientation == LinearLayout.HORIZONTAL)
                val gapPx = if (isHorizontalFlex) {
                    styleInt(style, "spaceX") ?: styleInt(style, "gap") ?: 0
                } else {
                    styleInt(style, "spaceY") ?: styleInt(style, "gap") ?: 0
                }
                // Children receive `color`, so a parent's CSS colour cascades into nested text
                // nodes built by `buildText`.
                addChildren(container, children, onRenderRequested, color, isHorizontalFlex, gapPx, style)
            } else if (view is TextView) {
                // A TextView cannot hold child views, so the whole subtree collapses into one
                // string and child styling is lost. Hidden descendants are skipped.
                val text = textContent(children)
                if (text.isNotEmpty()) {
                    view.text = text
                    // `Button` and subclasses such as `CheckBox` would otherwise show the text
                    // upper-cased.
                    if (view is Button) view.isAllCaps = false
                }
            }
        }

        return view
    }

    /**
     * Layout params for a child, with style-driven sizing + spacing.
     *
     * Defaults:
     *  - child inside a HORIZONTAL LinearLayout: WRAP_CONTENT width, WRAP_CONTENT height
     *  - any other parent: MATCH_PARENT width, WRAP_CONTENT height
     */
    private fun layoutParamsFor(parent: ViewGroup, child: View, childProps: org.json.JSONObject?): ViewGroup.LayoutParams {
        // Width defaults to wrap-content inside a horizontal LinearLayout and to full width
        // elsewhere; height defaults to wrap-content. `resolveDimension` maps keywords such as
        // `100%` or `auto`.
        val style = styleFromProps(childProps)
        val isHorizontal = parent is LinearLayout && parent.orientation == LinearLayout.HORIZONTAL
        var w = resolveDimension(style, "width", if (isHorizontal) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT)
        var h = resolveDimension(style, "height", ViewGroup.LayoutParams.WRAP_CONTENT)

        // Attribute fallbacks only when the inline style has no entry for that axis.
        val styleHasWidth = style?.has("width") == true
        val styleHasHeight = style?.has("height") == true
        if (!styleHasWidth) attrPx(childProps, "width")?.let { w = it }
        if (!styleHasHeight) attrPx(childProps, "height")?.let { h = it }

        // LinearLayout parents get LinearLayout params so weight and gravity can be set. Other
        // parents get plain ViewGroup params, which are not MarginLayoutParams, so the margin,
        // weight and gravity blocks below do nothing for them.
        val params: ViewGroup.LayoutParams = when {
            parent is LinearLayout -> LinearLayout.LayoutParams(w, h)
            parent is ScrollView -> ViewGroup.LayoutParams(w, h)
            else -> ViewGroup.LayoutParams(w, h)
        }

        if (params is ViewGroup.MarginLayoutParams && style != null) {
            // The `margin` shorthand fills every side, and per-side keys override it: `margin: 4,
            // marginTop: 10` gives top 10 and 4 elsewhere.
            val margin = styleInt(style, "margin") ?: 0
            params.topMargin = styleInt(style, "marginTop") ?: margin
            params.bottomMargin = styleInt(style, "marginBottom") ?: margin
            params.leftMargin = styleInt(style, "marginLeft") ?: margin
            params.rightMargin = styleInt(style, "marginRight") ?: margin
        }

        if (params is LinearLayout.LayoutParams && style != null) {
            // Apply weight from flex or grow
            val grow = styleDouble(style, "flex") ?: styleDouble(style, "flexGrow") ?: 0.0
            params.weight = grow.toFloat()

            // Per-child layout gravity
            val alignSelf = styleValue(style, "androidLayoutGravity")
            // Uses the pipe-separated names understood by `parseGravity`, e.g.
            // `center_vertical|end`.
            if (alignSelf.isNotEmpty()) {
                params.gravity = parseGravity(alignSelf)
            }
        }
        return params
    }

    private fun resolveDimension(style: org.json.JSONObject?, key: String, fallback: Int): Int {
        // A null style or a missing key gives the fallback. A `{value: ...}` marker is unwrapped
        // before keyword matching.
        style ?: return fallback
        val raw = style.opt(key) ?: return fallback
        val valStr = when (raw) {
            is String -> raw
            is org.json.JSONObject -> raw.optString("value", raw.optString("String", ""))
            else -> raw.toString()
        }.lowercase()

        // Keywords map to the layout constants. Anything else goes through `styleInt`: `"120"`
        // gives 120, while `"50%"` is not an integer and gives the fallback.
        return when (valStr) {
            "100%", "match_parent" -> ViewGroup.LayoutParams.MATCH_PARENT
            "auto", "wrap_content", "fit-content" -> ViewGroup.LayoutParams.WRAP_CONTENT
            else -> styleInt(style, key) ?: fallback
        }
    }

    private fun parseGravity(value: String): Int {
        var gravity = 0
        // Parts are OR-ed together, and unknown names add 0. So `center|foo` is CENTER, and a
        // value with no known part yields 0 (no gravity).
        value.split("|").map { it.trim().lowercase() }.forEach { part ->
            gravity = gravity or when (part) {
                "center" -> Gravity.CENTER
                "center_vertical" -> Gravity.CENTER_VERTICAL
                "center_horizontal" -> Gravity.CENTER_HORIZONTAL
                "top" -> Gravity.TOP
                "bottom" -> Gravity.BOTTOM
                "start" -> Gravity.START
                "end" -> Gravity.END
                else -> 0
            }
        }
        return gravity
    }

    /**
     * Sizes are in sp. Non-heading tags get 16.
     */
    private fun headingSize(tag: String): Float = when (tag.lowercase()) {
        "h1" -> 28f
        "h2" -> 24f
        "h3" -> 20f
        "h4" -> 18f
        "h5" -> 16f
        "h6" -> 14f
        else -> 16f
    }

    private fun textContent(children: org.json.JSONArray?): String {
        val array = children ?: return ""
        val sb = StringBuilder()
        for (i in 0 until array.length()) {
            // Each entry is re-parsed from its string form; entries that are not JSON objects are
            // skipped. Only Text and Element nodes contribute, so Empty adds nothing.
            val child = try {
                org.json.JSONObject(array.get(i).toString())
            } catch (_: Exception) {
                null
            } ?: continue

            when {
                child.has("Text") -> sb.append(child.optString("Text"))
                child.has("Element") -> {
                    // Nested elements contribute their text unless hidden.
                    val el = child.optJSONObject("Element")
                    val style = styleFromProps(el?.optJSONObject("props")) ?: org.json.JSONObject()
                    val display = styleValue(style, "display").lowercase()
                    // `continue` drops the hidden element together with its whole subtree.
                    if (display == "none" || display == "hidden") continue
                    sb.append(textContent(el?.optJSONArray("children")))
                }
            }
        }
        return sb.toString()
    }

    @Throws(org.json.JSONException::class)
    private fun addChildren(
        content: ViewGroup,
        children: org.json.JSONArray,
        onRenderRequested: () -> Unit,
        inheritedColor: Int?,
        isHorizontalFlex: Boolean,
        gapPx: Int,
        parentStyle: org.json.JSONObject?,
    ) {
        // Space-between is only honoured in horizontal rows. A zero-size weight-1 spacer goes
        // before each visible child after the first, so three children get two spacers that split
        // the leftover width equally. `childCount` also counts earlier hidden views and spacers.
        val justify = parentStyle?.let { styleValue(it, "justifyContent") }.orEmpty()
        val betweenRow = isHorizontalFlex && (justify == "space-between" || justify == "between")

        for (i in 0 until children.length()) {
            val rawChild = children.get(i)
            val childJson = rawChild.toString()
            // Fragments are unwrapped so their children are added directly to this container.
            val obj = try { org.json.JSONObject(childJson) } catch (_: Exception) { null }
            val el = obj?.optJSONObject("Element")
            val tag = el?.optString("tag", "") ?: ""
            // Fragments are flattened recursively with the same colour, gap and parent style, so
            // their children behave as direct children of this container.
            if (tag.equals("fragment", ignoreCase = true)) {
                val frChildren = el?.optJSONArray("children")
                if (frChildren != null) {
                    addChildren(content, frChildren, onRenderRequested, inheritedColor, isHorizontalFlex, gapPx, parentStyle)
                }
                continue
            }
            // A child that fails to parse or build is logged and skipped, so its siblings still
            // render.
            val v = try {
                parseAndBuild(childJson, onRenderRequested, inheritedColor)
            } catch (e: Exception) {
                Log.e(TAG, "VNodeRenderer.addChildren: child[$i] parse failed", e)
                null
            } ?: continue
            // Hidden views keep their own params and receive no gap or spacer.
            if (v.visibility == View.GONE) {
                content.addView(v)
                continue
            }
            if (betweenRow && content.childCount > 0) {
                content.addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
            }
            // Props come from the child's Element wrapper, so Text children get the default params
            // for this parent.
            val lp = layoutParamsFor(content, v, el?.optJSONObject("props"))
            // The gap only fills a margin left at 0 on the main axis and never goes before the
            // first child. In a column with gap 12, a child with `marginTop: 4` keeps 4 and one
            // without gets 12.
            if (lp is ViewGroup.MarginLayoutParams && content.childCount > 0 && gapPx > 0) {
                if (isHorizontalFlex) {
                    if (lp.leftMargin == 0) lp.leftMargin = gapPx
                } else {
                    if (lp.topMargin == 0) lp.topMargin = gapPx
                }
            }
            content.addView(v, lp)
        }
    }

    private fun firstCssColor(raw: String): String {
        // Pulls a usable colour out of a `background` shorthand: the first hex code, else the
        // first `rgb()`/`rgba()` call, else the whole trimmed string. `linear-gradient(#112233,
        // #445566)` yields `#112233`.
        val m = Regex("#[0-9a-fA-F]{3,8}").find(raw)
        if (m != null) return m.value
        val rgba = Regex("rgba?\\([^)]*\\)").find(raw)
        if (rgba != null) return rgba.value
        return raw.trim()
    }

    private fun parseCssColor(raw: String): Int? {
        // Blank input gives null, so callers fall back to the inherited colour or leave the
        // background alone. Names other than `transparent` do not match the regex and also give
        // null.
        val s = raw.trim()
        if (s.isEmpty()) return null
        if (s == "transparent") return Color.TRANSPARENT
        if (s.startsWith("#")) {
            // Hex parsing is left to `Color.parseColor`, and any format it rejects becomes null
            // instead of an exception.
            return try { Color.parseColor(s) } catch (_: Exception) { null }
        }
        val m = Regex("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([0-9.]+)\\s*)?\\)").find(s) ?: return null
        val r = m.groupValues[1].toIntOrNull() ?: return null
        val g = m.groupValues[2].toIntOrNull() ?: return null
        val b = m.groupValues[3].toIntOrNull() ?: return null
        // Alpha is a 0–1 fraction clamped and scaled: `rgba(255,0,0,0.5)` gives alpha 127. It
        // defaults to fully opaque when omitted.
        val alpha = m.groupValues.getOrNull(4)?.toFloatOrNull() ?: 1f
        return Color.argb((alpha.coerceIn(0f, 1f) * 255).toInt(), r, g, b)
    }

    /**
     * Used for bare Text nodes, which have no style of their own and therefore only inherit
     * colour.
     */
    private fun buildText(text: String, inheritedColor: Int?): TextView = TextView(context).apply {
        this.text = text
        setTextColor(inheritedColor ?: Color.BLACK)
        setIncludeFontPadding(false)
    }

    private fun textOnly(children: org.json.JSONArray?): Boolean {
        // Text and Empty children both count as text; only an Element child, or an entry that is
        // not a JSON object, makes this false.
        if (children == null || children.length() == 0) return true
        for (i in 0 until children.length()) {
            val obj = try { org.json.JSONObject(children.get(i).toString()) } catch (_: Exception) { return false }
            if (obj.has("Element")) return false
        }
        return true
    }

    private fun attrPx(props: org.json.JSONObject?, key: String): Int? {
        // The attribute must be a plain number. `40.5` truncates to 40 before `dp`, while `40px`
        // gives null.
        props ?: return null
        val raw = propString(props, key) ?: return null
        return raw.toFloatOrNull()?.let { dp(it.toInt()) }
    }

    /** Reuses the live player while it has not been released. */
    private fun buildRelayVideoPlayer(props: org.json.JSONObject, onRenderRequested: () -> Unit): View {
        // A live player is rebound with the new props and detached from its old parent, so it can
        // be added to the tree now being built.
        val existing = liveVideo
        if (existing != null && !existing.released) {
            existing.bindProps(props, onRenderRequested)
            // The last tree may still hold it below its root; it moves to the new tree.
            (existing.parent as? ViewGroup)?.removeView(existing)
            return existing
        }
        val player = RelayVideoPlayerView(context)
        // Remembered before binding so later renders reuse it.
        liveVideo = player
        player.setSaveChromeVisible(true)
        // Example: on 1080×2400 pixels at density 2.625, 16:9 gives 607px; the bounds are
        // dp(220)=577 and 55% of the height, 1320, so 607 stays.
        val metrics = player.context.resources.displayMetrics
        // 16:9 height, clamped between 220dp and 55% of the screen height.
        val maxPx = (metrics.heightPixels * 0.55f).toInt()
        val defaultPx = (metrics.widthPixels * 9 / 16).coerceIn(dp(220), maxPx)
        player.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            defaultPx,
        )
        player.bindProps(props, onRenderRequested)
        return player
    }

    private fun buildNestedHookRenderer(props: org.json.JSONObject, onRenderRequested: () -> Unit): View {
        // With no `host` prop an error TextView replaces the renderer. `hookPath` falls back to
        // the client GET hook.
        val host = propString(props, "host")
            ?: return TextView(context).apply {
                text = "relay-hook-renderer: host prop required"
                setTextColor(Color.RED)
            }
        val hookPath = propString(props, "hookPath") ?: "/hooks/client/get.jsx"
        return HookRenderer(context).apply {
            this.host = host
            this.hookPath = hookPath
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // Called while the tree is being built, before the view is attached; every rebuild of
            // the tree creates a new renderer and calls this again.
            runRender()
        }
    }

    private fun applyProps(view: View, tag: String, props: org.json.JSONObject, onRenderRequested: () -> Unit) {
        // Style values here are raw pixels; only attribute fallbacks and a few fixed sizes go
        // through `dp`.
        val style = styleFromProps(props)
        if (style != null) {
            val padding = styleInt(style, "padding")
            var padLeft = padding ?: 0
            var padTop = padding ?: 0
            var padRight = padding ?: 0
            var padBottom = padding ?: 0
            styleInt(style, "paddingLeft")?.let { padLeft = it }
            styleInt(style, "paddingTop")?.let { padTop = it }
            styleInt(style, "paddingRight")?.let { padRight = it }
            styleInt(style, "paddingBottom")?.let { padBottom = it }
            // Padding is only set when some padding key exists, so a widget's built-in padding
            // (for example a Button's) is kept otherwise.
            if (padding != null || style.has("paddingLeft") || style.has("paddingTop") || style.has("paddingRight") || style.has("paddingBottom")) {
                view.setPadding(padLeft, padTop, padRight, padBottom)
            }
            styleInt(style, "minWidth")?.let { view.minimumWidth = it }
            styleInt(style, "minHeight")?.let { view.minimumHeight = it }

            // Background and border keys are collected during the loop and combined after it, so
            // the result does not depend on the order of keys in the style object.
            var bgStr = ""

            var borderRadius = 0f
            var borderWidth = 0
            var borderColor: Int? = null
            var plainBgColor: Int? = null

            // Iterate and match keys
            val keys = style.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                when (key) {
                    "display" -> {
                        val display = styleValue(style, key).lowercase()
                        // `none` or `hidden` hides the view; any other `display` value forces it
                        // visible.
                        view.visibility = if (display == "none" || display == "hidden") View.GONE else View.VISIBLE
                    }
                    "flexDirection" -> {
                        val dir = styleValue(style, key).lowercase()
                        if (view is LinearLayout) {
                            // Re-orient the existing LinearLayout
                            view.orientation = if (dir == "row") LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                        }
                    }
                    "backgroundColor" -> {
                        val raw = styleValue(style, key)
                        parseCssColor(raw)?.let { plainBgColor = it }
                    }
                    "background" -> {
                        bgStr = styleValue(style, key)
                    }
                    "color" -> {
                        val colorStr = styleValue(style, key)
                        // Only hex colours are re-applied here; an `rgb()` colour already reached
                        // the TextView through `textColor` in `buildElement`, and invalid hex is
                        // ignored.
                        if (colorStr.isNotEmpty() && colorStr.startsWith("#")) {
                            if (view is TextView) {
                                try {
                                    view.setTextColor(Color.parseColor(colorStr))
                                } catch (_: Exception) {}
                            }
                        }
                    }
                    "fontSize" -> {
                        // A present but unreadable size falls back to 16sp.
                        val size = styleDouble(style, key) ?: 16.0
                        if (view is TextView) {
                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
                        }
                    }
                    "borderRadius" -> {
                        borderRadius = styleDouble(style, key)?.toFloat() ?: 0f
                    }
                    "borderWidth" -> {
                        borderWidth = styleInt(style, key) ?: 0
                    }
                    "borderColor" -> {
                        val colorStr = styleValue(style, key)
                        if (colorStr.startsWith("#")) {
                            try {
                                borderColor = Color.parseColor(colorStr)
                            } catch (_: Exception) {}
                        }
                    }
                    "elevation" -> {
                        view.elevation = styleDouble(style, key)?.toFloat() ?: 0f
                    }
                    "androidTextGravity" -> {
                        val gravityStr = styleValue(style, key)
                        if (view is TextView) {
                            // Sets text alignment inside the TextView. `androidLayoutGravity`,
                            // read in `layoutParamsFor`, positions the view within its parent
                            // instead.
                            view.gravity = parseGravity(gravityStr)
                        }
                    }
                    "androidGravity" -> {
                        val gravityStr = styleValue(style, key)
                        if (view is LinearLayout) {
                            view.gravity = parseGravity(gravityStr)
                        }
                    }
                }
            }

            // A color found in the 'background' shorthand overrides 'backgroundColor'
            if (bgStr.isNotEmpty()) {
                parseCssColor(firstCssColor(bgStr))?.let { plainBgColor = it }
            }

            // Apply background and border
            if (borderRadius > 0 || borderWidth > 0 || plainBgColor != null) {
                val drawable = android.graphics.drawable.GradientDrawable()
                if (borderRadius > 0) {
                    drawable.cornerRadius = borderRadius
                    // Clips the view and its children to the rounded outline.
                    view.clipToOutline = true
                }
                plainBgColor?.let { drawable.setColor(it) }
                if (borderWidth > 0) {
                    drawable.setStroke(borderWidth, borderColor ?: Color.TRANSPARENT)
                }
                view.backgroundTintList = null
                view.background = drawable
            }

            if (view is TextView) {
                // Applied to every styled TextView, even one without font keys, which therefore
                // ends up sans-serif normal.
                applyRelayTypeface(view, style)
            }
        }

        // A `text` prop is applied before children; a non-empty child text set later in
        // `buildElement` replaces it. Containers get a default-styled TextView only while still
        // empty, which excludes ScrollViews and the scroll row wrapper.
        val text = propString(props, "text")
        if (text != null) {
            when (view) {
                is TextView -> view.text = text
                is ViewGroup -> if (view.childCount == 0) {
                    view.addView(TextView(context).apply { this.text = text })
                }
            }
        }

        // Handle onClick
        val onClickObj = props.optJSONObject("onClick")
        if (onClickObj != null) {
            // The handler id is read from a `{value: id}` marker; a missing or non-positive id
            // means no listener is set.
            val handlerId = onClickObj.optInt("value", 0)
            if (handlerId > 0) {
                view.isClickable = true
                view.setOnClickListener {
                    val href = propString(props, "href")
                    // On click, an `href` that opens successfully wins and the runtime handler is
                    // not invoked.
                    if (href != null && openHref(href)) {
                        return@setOnClickListener
                    }
                    try {
                        Log.d(TAG, "VNodeRenderer: onClick handlerId=$handlerId")
                        RelayRuntime.invokeHandler(handlerId)
                        // A redirect set by the handler takes priority: it goes to `siteNavigator`
                        // and no re-render is requested.
                        val redirectHref = RelayRuntime.takeLocationHref()
                        if (redirectHref.isNotEmpty()) {
                            siteNavigator?.invoke(redirectHref)
                            return@setOnClickListener
                        }
                        val shouldRender = RelayRuntime.consumeRenderRequested()
                        Log.d(TAG, "VNodeRenderer: consumeRenderRequested=$shouldRender")
                        if (shouldRender) {
                            onRenderRequested()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "VNodeRenderer: invokeHandler failed id=$handlerId", e)
                        val errStr = e.message ?: ""
                        // Errors mentioning that text are only logged; other errors also show a
                        // short toast.
                        if (!errStr.contains("navigate not implemented")) {
                            Toast.makeText(context, "Error: $errStr", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        // A plain link without an `onClick` handler only opens its `href`; when an `onClick`
        // listener was set above, that listener already checks `href` first.
        propString(props, "href")?.let { href ->
            if (!view.hasOnClickListeners()) {
                view.isClickable = true
                view.setOnClickListener { openHref(href) }
            }
        }

    }


    /** External media intent, browser view for http(s) links, otherwise same-site navigation. */
    private fun openHref(href: String): Boolean {
        // Hrefs are tried in order: external media intents, then http(s) through an ACTION_VIEW
        // intent, then same-site navigation. For example `/item/42` goes to `siteNavigator`, and
        // the result is false when no navigator is set.
        val trimmed = href.trim()
        if (ExternalMediaIntents.parseIntentHref(trimmed) != null) {
            return ExternalMediaIntents.open(context, trimmed)
        }
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return try {
                // A failed `startActivity`, such as no matching app, is reported as `false`
                // instead of throwing.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trimmed)))
                true
            } catch (_: Exception) {
                false
            }
        }
        siteNavigator?.invoke(trimmed)
        return siteNavigator != null
    }

    private fun firstMediaSrc(vararg candidates: String?): String? {
        for (c in candidates) {
            // Whitespace-only candidates are skipped, and the returned value is trimmed.
            val t = c?.trim().orEmpty()
            if (t.isNotEmpty()) return t
        }
        return null
    }

    private fun looksLikeMedia(src: String): Boolean {
        val lower = src.lowercase()
        // Matches on a known extension at the end or just before a query, so `a.mp4?x=1` counts.
        return lower.endsWith(".mkv") || lower.endsWith(".mp4") ||
            lower.endsWith(".webm") || lower.endsWith(".m4v") ||
            lower.contains(".mkv?") || lower.contains(".mp4?") ||
            lower.contains(".webm?")
    }

    /** `data-relay-scroll="x"` or row CSS with explicit scroll overflow. */
    private fun wantsHorizontalScroll(props: org.json.JSONObject): Boolean {
        // Accepts either the kebab-style attribute or its camelCase form.
        val attr = propString(props, "data-relay-scroll") ?: propString(props, "dataRelayScroll")
        if (attr == "x") return true
        val style = styleFromProps(props) ?: return false
        val flex = styleValue(style, "flexDirection").lowercase()
        // `overflowX` and `overflow` are concatenated so either can ask for scrolling. A row with
        // `overflowX: auto` qualifies; a row with only `overflow: hidden` does not.
        val oX = (styleValue(style, "overflowX") + styleValue(style, "overflow")).lowercase()
        return flex == "row" && (oX.contains("auto") || oX.contains("scroll"))
    }

    @Throws(org.json.JSONException::class)
    private fun buildHorizontalRow(
        props: org.json.JSONObject,
        children: org.json.JSONArray?,
        onRenderRequested: () -> Unit,
    ): View {
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val scroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        }
        // Children are added before `applyProps`, with no inherited colour, a fixed 12dp gap and
        // no parent style. Style `gap`, `justifyContent` and parent colour therefore do not reach
        // row items.
        children?.let { addChildren(row, it, onRenderRequested, null, true, dp(12), null) }
        // Padding, background and visibility land on the scroll wrapper. `flexDirection` has no
        // effect there because it is not a LinearLayout.
        applyProps(scroll, "div", props, onRenderRequested)
        markFocusable(scroll, "div", props)
        return scroll
    }

    private fun markFocusable(view: View, tag: String, props: org.json.JSONObject) {
        val tagLower = tag.lowercase()
        // Interactive means an interactive tag, an existing click listener or clickability, or an
        // `href`.
        val interactive = tagLower in setOf("a", "button", "input", "checkbox") ||
            view.isClickable ||
            propString(props, "href") != null
        if (!interactive) return
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        // Focus raises the view to elevation 8 and blur sets 0, which replaces any style elevation
        // after the first focus change.
        view.setOnFocusChangeListener { v, hasFocus ->
            v.elevation = if (hasFocus) 8f else 0f
        }
    }

    /** Loads the image off the main thread, retrying with backoff. */
    private fun loadImage(view: ImageView, src: String?, maxAttempts: Int = 6) {
        // Nothing is loaded when the source does not resolve to a URL. Each call starts its own
        // thread, and the bitmap is applied through `post` on the UI thread.
        val url = RelayMediaUrls.resolve(src) ?: return
        Thread {
            for (attempt in 0 until maxAttempts) {
                // Attempt 0 uses the URL as given; later attempts add a cache-busting query
                // parameter.
                val attemptUrl = cacheBust(url, attempt)
                var err: Exception? = null
                try {
                    val bytes = URL(attemptUrl).openStream().use { it.readBytes() }
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // Bytes that do not decode to a bitmap count as a failed attempt and are
                    // retried, without a log line.
                    if (bmp != null) {
                        view.post { view.setImageBitmap(bmp) }
                        return@Thread
                    }
                } catch (e: Exception) {
                    err = e
                }
                if (err != null) {
                    Log.w(TAG, "img load failed attempt=$attempt $attemptUrl: ${err.message}")
                }
                // No sleep after the last attempt. With 6 attempts the waits are 250, 500, 1000,
                // 2000 and 4000 ms, about 7.75 s in total.
                if (attempt + 1 >= maxAttempts) break
                try {
                    Thread.sleep(backoffMs(attempt))
                } catch (_: InterruptedException) {
                    // Interruption ends the loader without another attempt.
                    return@Thread
                }
            }
            Log.w(TAG, "img load exhausted retries for $url")
        }.start()
    }

    private fun cacheBust(url: String, attempt: Int): String {
        // Any previous `_rg` value is removed before the new one is appended, and the fragment is
        // kept at the end. `a.jpg?x=1#f` on attempt 2 becomes `a.jpg?x=1&_rg=2#f`; `a.jpg` on
        // attempt 1 becomes `a.jpg?_rg=1`.
        if (attempt <= 0) return url
        val fragment = url.indexOf('#').let { if (it >= 0) url.substring(it) else "" }
        val base = if (fragment.isNotEmpty()) url.substring(0, url.indexOf('#')) else url
        val q = base.indexOf('?')
        val path = if (q >= 0) base.substring(0, q) else base
        val query = if (q >= 0) base.substring(q + 1) else ""
        val parts = query.split('&').filter { it.isNotEmpty() && !it.startsWith("_rg=") }.toMutableList()
        parts.add("_rg=$attempt")
        return "$path?${parts.joinToString("&")}$fragment"
    }

    /**
     * Doubles from 250 ms up to a 4000 ms cap.
     */
    private fun backoffMs(attempt: Int): Long = when {
        attempt <= 0 -> 250L
        attempt == 1 -> 500L
        attempt == 2 -> 1000L
        attempt == 3 -> 2000L
        else -> 4000L
    }

    /** `<relay-pop-image>` — thumbnail with native popover gallery. */
    private fun buildRelayPopImage(props: org.json.JSONObject, onRenderRequested: () -> Unit): View {
        val src = propString(props, "src").orEmpty()
        val alt = propString(props, "alt").orEmpty()
        val highResSrc = propString(props, "highResSrc").orEmpty()
        // A `retry` prop overrides the number of load attempts; a missing or non-numeric value
        // gives 6.
        val retry = propString(props, "retry")?.toIntOrNull() ?: 6
        if (src.isNotEmpty()) {
            // The image is registered with the gallery store while the tree is built, before any
            // click.
            RelayGalleryStore.register(src, alt, highResSrc)
        }
        val frame = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        frame.addView(
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                adjustViewBounds = true
                contentDescription = alt.ifEmpty { "Figure" }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        if (alt.isNotEmpty()) {
            frame.addView(
                TextView(context).apply {
                    text = alt
                    setTextColor(Color.GRAY)
                    textSize = 12f
                },
            )
        }
        // The ImageView is always the first child because it is added before the optional caption.
        val img = (frame.getChildAt(0) as ImageView)
        loadImage(img, src, retry)
        frame.isClickable = true
        // With an empty `src` the click does nothing. Otherwise the gallery opens at this image,
        // is presented, and a re-render is requested.
        frame.setOnClickListener {
            if (src.isNotEmpty()) {
                RelayGalleryStore.openAt(src)
                RelayGalleryStore.presentIfOpen(context)
                onRenderRequested()
            }
        }
        return frame
    }

    /** `<relay-image-gallery>` — hidden placeholder view. */
    private fun buildRelayImageGallery(): View {
        // The view tag is the string `relay-image-gallery`, so the placeholder can be located with
        // `findViewWithTag`.
        return View(context).apply {
            // Invisible anchor so the gallery item stays in the vnode tree.
            visibility = View.GONE
            tag = "relay-image-gallery"
        }
    }

    private fun applyRelayTypeface(view: TextView, style: org.json.JSONObject) {
        val family = styleValue(style, "fontFamily").lowercase()
        val weight = styleValue(style, "fontWeight").lowercase()
        val androidStyle = styleValue(style, "androidTypefaceStyle").lowercase()
        // Monospace is tested before serif, so a family list such as `mono, serif` yields
        // monospace.
        val mono = "mono" in family
        val serif = "serif" in family || "georgia" in family || "times" in family
        // `bold` or a numeric weight of 600 or more gives bold: `700` is bold, while `500` or
        // `bolder` is not.
        val bold = weight == "bold" || (weight.toIntOrNull() ?: 0) >= 600 ||
            androidStyle == "bold" || androidStyle == "bold_italic"
        val italic = androidStyle == "italic" || androidStyle == "bold_italic"
        val base = when {
            mono -> Typeface.MONOSPACE
            serif -> Typeface.SERIF
            else -> Typeface.SANS_SERIF
        }
        val typeface = when {
            bold && italic -> Typeface.create(base, Typeface.BOLD_ITALIC)
            bold -> Typeface.create(base, Typeface.BOLD)
            italic -> Typeface.create(base, Typeface.ITALIC)
            else -> Typeface.create(base, Typeface.NORMAL)
        }
        view.typeface = typeface
    }

    /** Pull the JSX `style` object out of a props node, unwrapping a `{ "value": ... }` marker. */
    private fun styleFromProps(props: org.json.JSONObject?): org.json.JSONObject? {
        // The style may arrive either directly or wrapped as `{value: {...}}`; both shapes return
        // the inner object.
        props ?: return null
        val raw = props.optJSONObject("style") ?: return null
        return raw.optJSONObject("value") ?: raw
    }

    private fun styleInt(style: org.json.JSONObject?, key: String): Int? {
        style ?: return null
        // Numbers are truncated (12.7 gives 12), a marker holding -1 counts as absent, and strings
        // with units such as `12px` give null.
        return when (val v = style.opt(key)) {
            null -> null
            is Number -> v.toInt()
            is org.json.JSONObject -> v.optInt("value", -1).takeIf { it != -1 }
            is String -> v.toIntOrNull()
            else -> null
        }
    }

    /**
     * Missing keys give an empty string, so callers compare without null checks. Numbers are
     * stringified, e.g. 1 becomes `1`.
     */
    private fun styleValue(style: org.json.JSONObject, key: String): String = when (val v = style.opt(key)) {
        null -> ""
        is String -> v
        is org.json.JSONObject -> v.optString("value", v.optString("String", ""))
        else -> v.toString()
    }

    /**
     * A marker without a numeric `value` gives null. Numeric strings are parsed, e.g. `"1.5"`
     * gives 1.5.
     */
    private fun styleDouble(style: org.json.JSONObject, key: String): Double? = when (val v = style.opt(key)) {
        null -> null
        is Number -> v.toDouble()
        is org.json.JSONObject -> v.optDouble("value", Double.NaN).takeIf { !it.isNaN() }
        is String -> v.toDoubleOrNull()
        else -> null
    }

    /** Read a string prop that may have been emitted as a relay JSON marker. */
    private fun propString(props: org.json.JSONObject, key: String): String? {
        // A marker whose `value` and `String` entries are both empty gives null. Other non-string
        // values are stringified, so `true` becomes `true` and an explicit JSON null comes back as
        // the string `null`.
        val v = props.opt(key) ?: return null
        return when (v) {
            is String -> v
            is org.json.JSONObject -> v.optString("value").takeIf { it.isNotEmpty() }
                ?: v.optString("String").takeIf { it.isNotEmpty() }
            else -> v.toString()
        }
    }

    /**
     * The result is truncated toward zero, not rounded.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        context.resources.displayMetrics,
    ).toInt()

    companion object {
        // Every log line from this renderer uses this tag.
        private const val TAG = "RelayDemo"

    }
}
