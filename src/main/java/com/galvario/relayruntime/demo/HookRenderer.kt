/*
 * A FrameLayout that runs JSX hooks through RelayRuntime and draws the returned vnode JSON into a
 * scrolling container through VNodeRenderer. runRender first applies any location the previous
 * hook run asked for. It then takes one of two paths. The local path reads every .jsx under
 * assets/hooks on the calling thread. The remote path loads modules through RemoteHookSession on a
 * single-thread executor and posts the result back to the main looper. Both paths call
 * runHookStable, which re-runs the hook while the runtime asks for another render, and then
 * repaint the chrome and page background. Remote passes are numbered by renderGen so only the
 * newest one draws; they also cache the loaded session per origin, persist localStorage, and start
 * a minute-by-minute poll that forces a fresh load once reloadIntervalMs has passed.
 */
package com.galvario.relayruntime.demo

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.galvario.relayruntime.RelayRuntime
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Renders hooks from assets/hooks, or from [host] when it is set.
 *
 * Navigation from the rendered content goes through the renderer's site navigator,
 * which we pipe into [navigateTo] so the hook re-runs with the new path.
 */
class HookRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Main-looper handler: remote passes post every view change through it, and the reload poll
     * uses it as its timer.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Relay repo root URL. Null = assets/hooks. */
    var host: String? = null

    /** Passed to the hook as relaySkipAffirmations / __relaySkipAffirmations. */
    var skipAffirmations: Boolean = false

    /** Entry JSX path (repo-relative). */
    var hookPath: String = "hooks/app.jsx"

    /** Current view path within the site. */
    var routePath: String = "/"

    // ── Polled reload ────────────────────────────────────────────────────────
    /** Hook reload poll interval — 24 hours by default. */
    var reloadIntervalMs: Long = 24L * 60L * 60L * 1000L
    /**
     * Epoch millis of the current remote load. It stays zero until the first remote pass, and the
     * reload check never fires while it is zero.
     */
    private var loadedAt: Long = 0L
    /**
     * Keeps at most one reload check pending; scheduleReloadCheck returns early while one is
     * queued.
     */
    private var reloadScheduled = false

    // ── In-memory hook session ───────────────────────────────────────────────
    // Last loaded remote hooks, reused while the origin stays the same.
    private var forceReload = false
    /**
     * Bumped on the main thread for each remote pass. The executor task and its posted render both
     * compare their captured number with it and quit when a newer pass has started. It is volatile
     * so the executor thread reads the latest value.
     */
    @Volatile private var renderGen = 0
    /**
     * Reused only while memoryOrigin equals the current base and forceReload is false.
     */
    private var memory: RemoteHookSession.Loaded? = null
    private var memoryOrigin: String? = null
    /**
     * Created on the first remote pass, so local-only use never constructs it.
     */
    private val session by lazy { RemoteHookSession(context) }

    // ── localStorage persistence in SharedPreferences ────────────────────────
    private var storageImported = false

    /**
     * Returns "{}" when nothing has been stored yet.
     */
    private fun readLocalStorage(): String =
        context.getSharedPreferences("relay-local-storage", Context.MODE_PRIVATE)
            .getString("json", "{}") ?: "{}"

    private fun persistLocalStorage() {
        val json = RelayRuntime.exportLocalStorage()
        // A blank or "{}" export is never written, so an empty runtime state cannot overwrite data
        // saved by an earlier pass.
        if (json.isBlank() || json == "{}") return
        context.getSharedPreferences("relay-local-storage", Context.MODE_PRIVATE)
            .edit().putString("json", json).apply()
    }

    /**
     * Checks once a minute; a check that does not reload queues the next one, so polling continues
     * until a reload happens. With the 24-hour default this is about 1440 checks. If loadedAt came
     * from a cache entry fetched 25 hours ago, the very first check, one minute later, already
     * forces a network load.
     */
    private fun scheduleReloadCheck() {
        if (reloadScheduled) return
        reloadScheduled = true
        mainHandler.postDelayed({
            reloadScheduled = false
            val age = System.currentTimeMillis() - loadedAt
            // Never pull the rug out from under a playing video — defer to the next cycle.
            val playing = RelayVideoPlayerView.anyPlaying
            // A check that lands while a video plays just reschedules, so the reload slips by at
            // least one minute per check.
            if (loadedAt > 0 && age >= reloadIntervalMs && !playing) {
                forceReload = true
                // Together with forceReload this makes the next remote pass miss the cache and run
                // discoverEntry and session.load again.
                memory = null   // drop in-memory too, go to network
                runRender()
            } else {
                scheduleReloadCheck()
            }
        }, 60_000L)
    }

    /** Called each render pass — applies a location change requested by the last hook run. */
    private fun consumePendingNavigation() {
        // An empty string means no change was requested. Otherwise the href is normalized, so
        // "/docs/?tab=2" becomes "/docs".
        val pending = RelayRuntime.takeLocationHref()
        if (pending.isNotEmpty()) {
            routePath = normalizeRoute(pending)
        }
    }

    /**
     * These three fields are assigned once in init, before the first render.
     */
    private val container: FrameLayout
    private val scrollView: ScrollView
    private val renderer: VNodeRenderer

    init {
        // isFillViewport stretches the container to at least the viewport height, so a short page
        // still fills the screen with its background.
        scrollView = ScrollView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            isFillViewport = true
        }
        // WRAP_CONTENT height lets the container grow with the rendered content while the scroll
        // view scrolls it.
        container = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, 0, 0, 0)
        }
        scrollView.addView(container)
        addView(scrollView)

        renderer = VNodeRenderer(context)
        // Link taps inside rendered content update routePath and re-run the hook through
        // navigateTo.
        renderer.siteNavigator = { path -> navigateTo(path) }

        // Gives the view themed colors before any hook has run.
        applyThemeToChrome()
    }

    private fun isDarkTheme(): Boolean {
        val t = RelayRuntime.getCurrentTheme()
        val prefersDark = (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Dark when the runtime theme is "dark", or "default" with system night mode on. Any other
        // theme name gives light.
        return t == "dark" || (t == "default" && prefersDark)
    }

    /**
     * Paint the scroll-view and container background from the root element's
     * style backgroundColor (hex colors only).
     */
    private fun applyPageBackground(vnodeJson: String) {
        // Any JSON error is swallowed, which leaves the colors set by applyThemeToChrome.
        try {
            val obj = JSONObject(vnodeJson)
            // Expects a root of the form {"Element": {"props": {"style": ...}}}; a missing level
            // returns with no change.
            val element = obj.optJSONObject("Element") ?: return
            val props = element.optJSONObject("props") ?: return
            val styleVal = props.optJSONObject("style") ?: return
            // Style may be wrapped in a "value" object or flat
            val inner = styleVal.optJSONObject("value") ?: styleVal
            val bg = inner.opt("backgroundColor")
            // Only string values are used; numbers and nested objects keep the chrome colors.
            val hex = when (bg) {
                is String -> bg
                else -> return
            }
            // Values without a leading '#' are ignored, and one that parseColor rejects also
            // returns quietly.
            if (!hex.startsWith("#")) return
            val parsed = try { Color.parseColor(hex) } catch (_: Exception) { return }
            // Both views get the same color, replacing the two-tone chrome.
            scrollView.setBackgroundColor(parsed)
            container.setBackgroundColor(parsed)
        } catch (_: Exception) {}
    }

    // ── Navigation ───────────────────────────────────────────────────────────

    private fun applyThemeToChrome() {
        // In dark mode both views share one color; in light mode the scroll view and the container
        // differ.
        val dark = isDarkTheme()
        val bg = if (dark) Color.parseColor("#111827") else Color.WHITE
        val outer = if (dark) Color.parseColor("#111827") else Color.parseColor("#f5f5f5")
        scrollView.setBackgroundColor(bg)
        container.setBackgroundColor(outer)
    }

    /** Navigate to a path (leading / optional). Triggers a re-render. */
    fun navigateTo(path: String) {
        val normalized = normalizeRoute(path)
        if (normalized.isEmpty()) return
        routePath = normalized
        runRender()
    }

    fun runRender() {
        consumePendingNavigation()
        // A null host selects assets. A host that is only whitespace still takes the remote path
        // and shows the empty-host error there.
        if (host != null) runRenderRemote() else runRenderLocal()
    }

    /**
     * Runs wholly on the caller's thread. Unlike the remote path, it adds no prelude, imports no
     * localStorage and schedules no reload check.
     */
    private fun runRenderLocal() {
        Log.d(TAG, "HookRenderer.runRender: hookPath=$hookPath")
        try {
            val hooksResult = loadHooksFromAssets()
                ?: return showError("No hooks found in assets/$HOOKS_ASSET_DIR")

            val (moduleMap, hooksJson) = hooksResult
            val entrySource = moduleMap.optString(hookPath)
            if (entrySource.isEmpty()) {
                return showError("Entry hook $hookPath not found in assets")
            }

            val theme = RelayRuntime.getCurrentTheme()
            val prefersDark = (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

            val displayMetrics = context.resources.displayMetrics
            // Local mode passes an empty theme YAML. viewportCssPx is the width in
            // density-independent units; 1080 px at density 2.625 gives about 411.4.
            val vnodeJson = runHookStable(
                entrySource = entrySource,
                moduleMapJson = moduleMap.toString(),
                themeYaml = "",
                hooksManifestJson = hooksJson.toString(),
                file = hookPath,
                themeName = theme,
                prefersDark = prefersDark,
                displayDensity = displayMetrics.density,
                scaledDensity = displayMetrics.scaledDensity,
                viewportCssPx = if (displayMetrics.density > 0f) {
                    displayMetrics.widthPixels / displayMetrics.density
                } else 0f,
            )
            Log.i(TAG, "HookRenderer: hook OK")
            applyThemeToChrome()
            // The callback re-runs the whole pass, which first applies any pending location.
            val ok = renderer.render(vnodeJson, container) { runRender() }
            // Runs after render so the root element's background overrides the chrome colors.
            applyPageBackground(vnodeJson)
            if (!ok) showError("Render returned false") else onReady?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "HookRenderer: parse/runtime error", e)
            showError(e.message ?: e.toString(), e.stackTraceToString())
        }
    }

    /** Called after a successful render (local or remote). */
    var onReady: (() -> Unit)? = null
    /** Called with the message whenever an error is shown. */
    var onError: ((String) -> Unit)? = null

    private fun runRenderRemote() {
        val h = host?.trim() ?: ""
        if (h.isEmpty()) return showError("Remote host URL is empty")
        // Trailing slashes are dropped, so ".../repo/" and ".../repo" count as the same origin for
        // the in-memory session.
        val base = h.trimEnd('/')
        // Network and hook work run off the main thread, one pass at a time; every view change is
        // posted back through mainHandler, and only the newest pass may render.
        val gen = ++renderGen
        remoteRenders.execute {
            // A pass still queued behind a newer one does no work at all.
            if (gen != renderGen) return@execute
            try {
                val theme = RelayRuntime.getCurrentTheme()
                val prefersDark = (context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                val displayMetrics = context.resources.displayMetrics

                // Import persisted localStorage once per HookRenderer lifetime.
                if (!storageImported) {
                    RelayRuntime.importLocalStorage(readLocalStorage())
                    storageImported = true
                }

                // Reuse in-memory session for the same origin; discover + fetch only on miss.
                val cached = memory != null && memoryOrigin == base && !forceReload
                if (!cached) {
                    val discovered = session.discoverEntry(base, hookPath)
                    // An empty discovery result keeps the current hookPath.
                    if (discovered.isNotEmpty()) hookPath = discovered
                }
                val loaded = if (cached) memory!! else session.load(base, hookPath)
                if (!cached) {
                    memory = loaded
                    memoryOrigin = base
                    // For a cache hit, fetchedAt is used so the reload age counts from the real
                    // network fetch, not from this pass.
                    loadedAt = if (loaded.fromCache) loaded.fetchedAt else System.currentTimeMillis()
                    forceReload = false
                }
                val moduleMap = loaded.modules
                val themeYaml = loaded.themeYaml

                // Module keys in the loaded map are normalized, so the entry is looked up the same
                // way.
                val entryPath = UrlResolve.normalizeModuleKey(hookPath)
                val entrySource = prelude(skipAffirmations) + moduleMap.optString(entryPath)
                val rawEntry = moduleMap.optString(entryPath)
                // The raw source is checked on its own because entrySource always holds the
                // prelude and is never empty.
                if (rawEntry.isEmpty()) {
                    mainHandler.post {
                        showError("Remote entry $entryPath not loaded")
                    }
                    return@execute
                }
                // A single-hook manifest that also hands the hook the base URL, the current
                // routePath as its initial path, and the skip flag.
                val hooksJson = JSONObject()
                    .put("hooks", JSONArray().put(JSONObject().put("path", entryPath).put("name", "Remote")))
                    .put("relayClientBaseUrl", base)
                    .put("relayPathSlash", "/")
                    .put("relayInitialPath", routePath)
                    .put("relaySkipAffirmations", skipAffirmations)

                // Media URL resolver uses this.
                RelayMediaUrls.fetchBaseUrl = base

                // Runs on the executor thread; the runtime and session fields are only touched
                // here, one pass at a time.
                val vnodeJson = runHookStable(
                    entrySource = entrySource,
                    moduleMapJson = moduleMap.toString(),
                    themeYaml = themeYaml,
                    hooksManifestJson = hooksJson.toString(),
                    file = entryPath,
                    themeName = theme,
                    prefersDark = prefersDark,
                    displayDensity = displayMetrics.density,
                    scaledDensity = displayMetrics.scaledDensity,
                    viewportCssPx = if (displayMetrics.density > 0f) {
                        displayMetrics.widthPixels / displayMetrics.density
                    } else 0f,
                )

                // Persist localStorage updated during this render pass.
                persistLocalStorage()

                // Re-checks the generation because a newer pass may have started while this post
                // waited.
                mainHandler.post {
                    if (gen != renderGen) return@post
                    try {
                        Log.i(TAG, "HookRenderer: remote hook OK base=$base")
                        applyThemeToChrome()
                        val ok = renderer.render(vnodeJson, container) { runRender() }
                        applyPageBackground(vnodeJson)
                        if (!ok) showError("Render returned false")
                        else {
                            onReady?.invoke()
                            // Reload polling starts only after a successful remote render; local
                            // renders never start it.
                            scheduleReloadCheck()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "HookRenderer: remote render error", e)
                        showError(e.message ?: e.toString(), e.stackTraceToString())
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "HookRenderer: remote fetch error", e)
                // Load and hook failures are posted to the main thread because showError rebuilds
                // views.
                mainHandler.post { showError(e.message ?: e.toString(), e.stackTraceToString()) }
            }
        }
    }

    /**
     * Run the hook, then re-run it while the runtime reports a pending render
     * request, at most 15 more times.
     */
    private fun runHookStable(
        entrySource: String,
        moduleMapJson: String,
        themeYaml: String,
        hooksManifestJson: String,
        file: String,
        themeName: String,
        prefersDark: Boolean,
        displayDensity: Float,
        scaledDensity: Float,
        viewportCssPx: Float,
    ): String {
        // Gives at most 16 runs in total, and the last output wins. If a render request is
        // reported after runs 1 and 2 but not after run 3, the third vnode is returned. If
        // requests never stop, the 16th output is used.
        var vnode = RelayRuntime.runHookWithHost(
            entrySource = entrySource,
            moduleMapJson = moduleMapJson,
            themeYaml = themeYaml,
            hooksManifestJson = hooksManifestJson,
            file = file,
            themeName = themeName,
            prefersDark = prefersDark,
            displayDensity = displayDensity,
            scaledDensity = scaledDensity,
            viewportCssPx = viewportCssPx,
        )
        var iter = 0
        while (iter < 15 && RelayRuntime.consumeRenderRequested()) {
            vnode = RelayRuntime.runHookWithHost(
                entrySource = entrySource,
                moduleMapJson = moduleMapJson,
                themeYaml = themeYaml,
                hooksManifestJson = hooksManifestJson,
                file = file,
                themeName = themeName,
                prefersDark = prefersDark,
                displayDensity = displayDensity,
                scaledDensity = scaledDensity,
                viewportCssPx = viewportCssPx,
            )
            iter++
        }
        return vnode
    }

    // ── Network ──────────────────────────────────────────────────────────────

    @Throws(IOException::class)
    private fun fetchUrlString(urlString: String): String {
        // Uses 20-second connect and read timeouts and follows redirects. Any status outside
        // 200..299 throws IOException with the code; the body is read as UTF-8, and disconnect
        // runs in finally even when reading throws.
        val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 20_000
            instanceFollowRedirects = true
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code for $urlString")
            }
            return conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
        } finally {
            conn.disconnect()
        }
    }

    // ── Assets ───────────────────────────────────────────────────────────────

    private fun loadHooksFromAssets(): Pair<JSONObject, JSONObject>? {
        return try {
            val moduleMap = JSONObject()
            val hooks = JSONArray()
            // Takes only top-level .jsx files, sorted so the manifest order is alphabetical. A
            // name like "app.jsx" becomes "App".
            val jsxFiles = context.assets.list(HOOKS_ASSET_DIR)
                ?.filter { it.endsWith(".jsx") }?.sorted()
            if (jsxFiles != null) {
                for (fileName in jsxFiles) {
                    val relativePath = "$HOOKS_ASSET_DIR/$fileName"
                    val source = context.assets.open(relativePath)
                        .use { InputStreamReader(it).readText() }
                    moduleMap.put(relativePath, source)
                    val name = fileName.removeSuffix(".jsx").replaceFirstChar { it.uppercase() }
                    hooks.put(JSONObject().put("path", relativePath).put("name", name))
                }
            }
            // Null on no files, on a null listing, or on any read error, which runRenderLocal
            // shows as "No hooks found".
            if (moduleMap.length() == 0) {
                Log.e(TAG, "loadHooksFromAssets: no .jsx files in $HOOKS_ASSET_DIR")
                return null
            }
            Pair(moduleMap, JSONObject().put("hooks", hooks))
        } catch (e: Exception) {
            Log.e(TAG, "loadHooksFromAssets failed", e)
            null
        }
    }

    /**
     * Replaces all rendered content with the panel. onError receives the raw message, not the
     * parsed text.
     */
    private fun showError(msg: String?, stackTrace: String? = null) {
        container.removeAllViews()
        val (errorType, errorMessage) = parseRelayError(msg)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#FEF2F2"))
            setPadding(24, 24, 24, 24)
        }
        val typeView = TextView(context).apply {
            text = "⚠ $errorType"
            setTextColor(Color.parseColor("#B91C1C"))
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 0, 0, 8)
        }
        root.addView(typeView)
        val msgView = TextView(context).apply {
            text = errorMessage
            setTextColor(Color.parseColor("#7F1D1D"))
            textSize = 14f
            setPadding(0, 0, 0, 16)
        }
        root.addView(msgView)
        if (!stackTrace.isNullOrBlank()) {
            val stackView = TextView(context).apply {
                text = "Details:\n$stackTrace"
                setTextColor(Color.GRAY)
                textSize = 11f
                setPadding(0, 8, 0, 0)
            }
            root.addView(stackView)
        }
        root.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        container.addView(root)
        onError?.invoke(msg ?: "")
    }

    private fun parseRelayError(msg: String?): Pair<String, String> {
        if (msg == null) return Pair("Error", "")
        if (msg.startsWith("RELAY_ERROR_JSON:")) {
            return try {
                val json = JSONObject(msg.removePrefix("RELAY_ERROR_JSON:"))
                val type = json.optString("type", "error")
                val m = json.optString("message", "")
                val file = json.optString("file", "").takeIf { it.isNotEmpty() }
                val line = json.optInt("line", 0).takeIf { it > 0 }
                val column = json.optInt("column", 0).takeIf { it > 0 }
                val sourceLine = json.optString("source_line", "").takeIf { it.isNotEmpty() }
                val position = when {
                    file != null && line != null -> "$file:$line${column?.let { ":$it" } ?: ""}"
                    line != null -> "line $line${column?.let { ":$it" } ?: ""}"
                    else -> ""
                }
                Pair(
                    if (type == "parse") "Parse Error" else if (type == "runtime") "Runtime Error" else "Error",
                    buildString {
                        append(m)
                        if (position.isNotEmpty()) append("\n  at $position")
                        if (sourceLine != null) append("\n  $sourceLine")
                    }
                )
            } catch (_: Exception) {
                Pair("Error", msg)
            }
        }
        return Pair("Error", msg)
    }

    /**
     * remoteRenders sits in the companion, so every HookRenderer instance queues its remote passes
     * on the same single thread.
     */
    companion object {
        private const val TAG = "RelayDemo"
        private const val HOOKS_ASSET_DIR = "hooks"

        /** Runs remote passes one at a time: the runtime and the session fields are shared. */
        private val remoteRenders = java.util.concurrent.Executors.newSingleThreadExecutor()

        /**
         * Prelude injected before the remote entry hook source. Makes setTimeout run
         * its callback synchronously and sets the client globals the hook reads.
         */
        fun prelude(skipAffirmations: Boolean): String {
            val skip = if (skipAffirmations) "true" else "false"
            // The setTimeout replacement calls the callback at once, swallows its error and
            // returns 0, so delayed work finishes inside the same hook run. location is fixed at
            // "/", and the route reaches the hook through relayInitialPath in the manifest.
            val preludeJs = """
                function __relayArmTimeout(fn, ms) {
                  try { fn() } catch (e) {}
                  return 0
                }
                try { globalThis.setTimeout = __relayArmTimeout } catch (e) {}
                try { globalThis.__relaySkipAffirmations = $skip } catch (e) {}
                try { globalThis.__relayAndroidClient = true } catch (e) {}
                try { globalThis.location = { href: "/", pathname: "/", search: "", __relayLocation: true } } catch (e) {}
            """.trimIndent()
            return "$preludeJs\n"
        }

        /**
         * Normalize a path: strips hash / query, reduces an absolute URL to its path,
         * ensures a leading slash and drops one trailing slash.
         */
        fun normalizeRoute(path: String): String {
            // Trace: "/docs/?tab=2#top" loses "#top", then "?tab=2", then its one trailing slash,
            // giving "/docs". "docs" gives "/docs", and an empty string gives "/". Only one slash
            // is dropped, so "/a//" gives "/a/".
            var p = path.trim()
            val hash = p.indexOf('#'); if (hash >= 0) p = p.substring(0, hash)
            val q = p.indexOf('?'); if (q >= 0) p = p.substring(0, q)
            if (p.startsWith("http://") || p.startsWith("https://")) {
                // Searches for the first '/' after the scheme separator; a URL with only scheme
                // and host becomes "/".
                val slash = p.indexOf('/', p.indexOf("://") + 3)
                p = if (slash >= 0) p.substring(slash) else "/"
            }
            if (!p.startsWith("/")) p = "/$p"
            if (p.length > 1 && p.endsWith("/")) p = p.dropLast(1)
            return p
        }
    }
}
