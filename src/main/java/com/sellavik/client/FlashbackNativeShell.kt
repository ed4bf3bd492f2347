/*
 * Builds the main screen in code: a backdrop, a fixed-width sidebar filled from the site's drawer
 * items, and a content frame that shows one screen at a time. Every screen goes through show. It
 * first runs the previous screen's leaveScreen cleanup, then records the screen name and keeps a
 * rebuild closure for configuration changes. Network and disk work runs on plain threads through
 * background, and results come back through the main Handler. Those callbacks usually check screen
 * or a local flag, so a late result does not disturb another screen. The host's pause and resume
 * reach the lobby audio, the marquee and the chat session, and the companion holds helpers that
 * the separate listener and action classes call.
 */
package com.sellavik.client

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.galvario.relayruntime.demo.ExternalMediaIntents
import com.galvario.relayruntime.demo.HevcCapability
import com.galvario.relayruntime.demo.RelayGalleryStore
import com.galvario.relayruntime.demo.RelayMarkdownView
import com.galvario.relayruntime.demo.RelayVideoPlayerView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The Flashback main screen: house backdrop, a sidebar of [FlashbackSiteContent.drawerItems] and
 * a content area that shows one screen at a time (library, title, theater, pages, chat, …).
 */
class FlashbackNativeShell(context: Context, private val origin: String) : FrameLayout(context) {
    /**
     * Every background result is posted back through this Handler, because views may only be
     * touched on the main looper.
     */
    val main = Handler(Looper.getMainLooper())
    val cream = Color.parseColor("#F3E6CC")
    val drawerBg = Color.parseColor("#1A0A0C")
    /**
     * The sidebar's chat entry reopens this channel; showChat stores it normalized, and
     * appendChatMessage drops messages for any other channel.
     */
    var chatActiveChannel = FlashbackChatApi.DEFAULT_CHANNEL
    /**
     * Set only while the library's now-showing row exists, so host pause and resume can stop and
     * restart its motion.
     */
    var nowShowingMarquee: NowShowingMarquee? = null
    /**
     * Created together with the shell; the theater switches its theater flag on and off, and host
     * pause and resume pause and resume it.
     */
    var lobbyAudio: FlashbackLobbyAudio? = FlashbackLobbyAudio(context, origin)

    /** Name of the screen on show: library, title, theater, or the drawer item's id. */
    var screen = "library"
        /**
         * Only show assigns it, and background callbacks compare against it to learn whether their
         * screen is still the one on show.
         */
        private set
    private val backdrop = FlashbackTheaterChrome.createBackdrop(context)
    private val sidebar = LinearLayout(context)
    private val content = FrameLayout(context)
    /**
     * Filled by the first successful fetch; library screens built afterwards reuse it and do not
     * fetch again.
     */
    private var library: FlashbackLibrary? = null
    private var libraryError: String? = null
    private var currentProject: FlashbackProject? = null
    private var lastPlaybackError: String? = null
    /**
     * Cleanup for the screen on show, which may release a player, stop the marquee or detach the
     * chat listener; show runs it once and clears it.
     */
    private var leaveScreen: (() -> Unit)? = null
    private var rebuild: (() -> Unit)? = null

    init {
        addView(backdrop)
        val row = LinearLayout(context)
        sidebar.orientation = LinearLayout.VERTICAL
        sidebar.background = FlashbackTheaterChrome.sidebarBackground()
        sidebar.setPadding(dp(8), dp(16), dp(8), dp(16))
        sidebar.addView(ImageView(context).apply { setImageResource(R.drawable.ic_brand_mark) }, LinearLayout.LayoutParams(dp(48), dp(48)))
        // Each entry's click passes the entry itself, so the theme action can relabel that entry
        // with the new theme's name.
        for (item in FlashbackSiteContent.drawerItems(context)) {
            val entry = label(item.title, 15f)
            FlashbackFocus.decorate(entry, FlashbackFocus.Style.ROW, item.title)
            entry.setPadding(dp(12), dp(8), dp(12), dp(8))
            entry.setOnClickListener { navigate(item.action, entry) }
            sidebar.addView(entry)
        }
        // The sidebar scrolls within a fixed 180dp; the content frame takes all remaining width
        // through width 0 and weight 1.
        row.addView(ScrollView(context).apply { addView(sidebar) }, LinearLayout.LayoutParams(dp(180), MATCH))
        content.background = FlashbackTheaterChrome.contentScrim()
        row.addView(content, LinearLayout.LayoutParams(0, MATCH, 1f))
        addView(row)
        FlashbackChatRuntime.bind(context, origin)
        showLibrary()
    }

    /**
     * Converts dp to pixels and truncates: dp(8) at a density of 2.625 gives 21.0, so 21.
     */
    fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    private fun navigate(action: FlashbackSiteContent.NavAction, entry: TextView) {
        when (action) {
            FlashbackSiteContent.NavAction.Library -> showLibrary()
            is FlashbackSiteContent.NavAction.Markdown -> showMarkdown(action.title, action.path)
            FlashbackSiteContent.NavAction.Chat -> showChat(chatActiveChannel)
            FlashbackSiteContent.NavAction.Board -> showBugReport()
            FlashbackSiteContent.NavAction.PlaybackLab -> showPlaybackLab()
            FlashbackSiteContent.NavAction.SeedingManage -> openSeedingManage()
            FlashbackSiteContent.NavAction.LobbyMusic -> showLobbyMusic()
            // Cycles and saves the theme, repaints the backdrop at once, and shows the new theme's
            // label on the pressed entry.
            FlashbackSiteContent.NavAction.CycleTheaterTheme -> {
                val theme = FlashbackTheaterPrefs.cycle(context)
                FlashbackTheaterChrome.applyTheme(backdrop, theme)
                entry.text = "Theme: ${FlashbackTheaterPrefs.label(theme)}"
            }
            FlashbackSiteContent.NavAction.CheckUpdates -> checkUpdates()
        }
    }

    /** Replaces the content area with [build]'s view; the previous screen's cleanup runs first. */
    private fun show(name: String, build: () -> View) {
        leaveScreen?.invoke()
        // Cleared before build runs, so a screen that sets no cleanup does not keep the previous
        // screen's cleanup, which has already run.
        leaveScreen = null
        screen = name
        (sidebar.parent as View).visibility = if (name == "theater") View.GONE else View.VISIBLE
        content.removeAllViews()
        // build may assign leaveScreen for the new screen; that is why leaveScreen was cleared
        // just before.
        content.addView(build())
        // onConfigurationChanged calls this closure to rebuild the same screen with the same
        // builder, which runs that screen's cleanup first.
        rebuild = { show(name, build) }
    }

    /**
     * Returns the view to install and the column to fill. Without scroll both are the same
     * LinearLayout, which lets chat give its message list the remaining height by weight.
     */
    private fun column(scroll: Boolean = true): Pair<View, LinearLayout> {
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(16))
        }
        if (!scroll) return col to col
        val sv = ScrollView(context)
        FlashbackFocus.keepFocusedChildVisible(sv)
        sv.addView(col)
        return sv to col
    }

    private fun label(text: CharSequence, size: Float = 15f): TextView = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(cream)
    }

    private fun button(text: String, style: FlashbackFocus.Style = FlashbackFocus.Style.SECONDARY, action: () -> Unit): Button =
        Button(context).apply {
            this.text = text
            setTextColor(cream)
            isAllCaps = false
            FlashbackFocus.decorate(this, style, text)
            setOnClickListener { action() }
        }

    private fun checkBox(text: String, checked: Boolean, onChange: (Boolean) -> Unit): CheckBox =
        CheckBox(context).apply {
            this.text = text
            setTextColor(cream)
            isChecked = checked
            setOnCheckedChangeListener { _, on -> onChange(on) }
        }

    /** A notice in [col] whose button acknowledges it and takes it away. */
    private fun notice(col: LinearLayout, text: String, ack: String, onAck: () -> Unit) {
        val notice = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        notice.addView(label(text))
        notice.addView(button(ack) {
            onAck()
            col.removeView(notice)
        })
        col.addView(notice)
    }

    private fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    /**
     * Starts a new, unmanaged thread for each call; callers post any view changes back through
     * main.
     */
    private fun background(work: () -> Unit) = Thread(work).start()

    // ---- Library -----------------------------------------------------------------------------

    fun showLibrary(): Unit = show("library") {
        val (root, col) = column()
        // The welcome notice appears on every library build until hasAck reports the welcome key.
        if (!FlashbackOwnership.hasAck(context, FlashbackOwnership.WELCOME_KEY)) {
            notice(col, "Welcome to Flashback. Only watch the edits of films you own.", "I understand") {
                FlashbackHits.acknowledgeWelcome(context, origin)
            }
        }
        val lib = library
        // Three states: a cached library, a stored error with Retry, or a first fetch still in
        // flight.
        when {
            lib != null -> fillLibrary(col, lib)
            libraryError != null -> {
                col.addView(label("Could not load the library: $libraryError"))
                // Clearing the error makes the rebuilt screen fall into the loading branch and
                // fetch again.
                col.addView(button("Retry", FlashbackFocus.Style.PRIMARY) { libraryError = null; showLibrary() })
            }
            else -> {
                col.addView(label("Loading library…"))
                // The outcome is cached even if the user has moved on, but the screen is rebuilt
                // only while the library is still on show.
                background {
                    val result = runCatching { FlashbackCatalog.fetch(origin) }
                    main.post {
                        // runCatching catches any exception from fetch; an exception with no
                        // message is shown through its toString.
                        result.onSuccess { library = it }.onFailure { libraryError = it.message ?: it.toString() }
                        if (screen == "library") showLibrary()
                    }
                }
            }
        }
        root
    }

    private fun fillLibrary(col: LinearLayout, lib: FlashbackLibrary) {
        val nowShowing = FlashbackCatalog.resolveNowShowing(lib.projects, lib.nowShowingSlugs)
        if (nowShowing.isNotEmpty()) {
            col.addView(label("Now showing", 20f))
            val cards = ArrayList<View>()
            val scroll = NowShowingScroller(cards, this, context)
            FlashbackFocus.keepFocusedChildVisible(scroll)
            scroll.isHorizontalScrollBarEnabled = false
            val row = LinearLayout(context)
            // The cards stand in two equal halves, each wider than the screen (a card takes 172dp),
            // so the marquee can wrap at half the row's width.
            val sets = 1 + resources.displayMetrics.widthPixels / (nowShowing.size * dp(172))
            repeat(2 * sets) { nowShowing.forEach { p -> card(p).also { row.addView(it); cards.add(it) } } }
            scroll.addView(row)
            col.addView(scroll)
            val marquee = NowShowingMarquee(scroll, RowHalfWidth(row), main)
            marquee.attachInteractionListeners()
            nowShowingMarquee = marquee
            // The listeners are attached in all cases, but the marquee starts only when the system
            // animation setting allows it.
            if (NowShowingMarquee.animationsEnabled(context.contentResolver)) marquee.start()
            // Leaving the library stops the marquee and clears the field, so host resume no longer
            // restarts a marquee that is off screen.
            leaveScreen = { marquee.stop(); nowShowingMarquee = null }
        }
        col.addView(label("All titles", 20f))
        val grid = HorizontalScrollView(context)
        FlashbackFocus.keepFocusedChildVisible(grid)
        val all = LinearLayout(context)
        // Every project appears once here, whether or not it is also in the now-showing row.
        lib.projects.forEach { all.addView(card(it)) }
        grid.addView(all)
        col.addView(grid)
    }

    private fun card(project: FlashbackProject): View {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        val poster = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        project.posterUrl(origin)?.let { RelayGalleryStore.bindImage(poster, it) }
        card.addView(poster, LinearLayout.LayoutParams(dp(140), dp(200)))
        card.addView(label(project.title, 15f))
        // Blank parts are dropped before joining. A title with a stream and the stats line "X"
        // shows just "X", and one with blank stats and no stream shows "No stream yet".
        card.addView(label(listOf(project.statsLine(), if (project.hasStreamMedia) "" else "No stream yet").filter { it.isNotBlank() }.joinToString(" · "), 12f))
        FlashbackFocus.decorate(card, FlashbackFocus.Style.ROW, project.title)
        card.setOnClickListener { showTitle(project) }
        // Fixed at 160dp with a 12dp end margin; together these make the 172dp per card that
        // fillLibrary counts on.
        return card.also { it.layoutParams = LinearLayout.LayoutParams(dp(160), WRAP).apply { marginEnd = dp(12) } }
    }

    // ---- Title -------------------------------------------------------------------------------

    fun showTitle(project: FlashbackProject): Unit = show("title") {
        // Kept so Back from the theater returns to this title and a bug report can name its slug.
        currentProject = project
        val (root, col) = column()
        val poster = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_START }
        project.posterUrl(origin)?.let { RelayGalleryStore.bindImage(poster, it) }
        col.addView(poster, LinearLayout.LayoutParams(dp(160), dp(230)))
        col.addView(label(project.title, 24f))
        if (project.originalTitle.isNotBlank() && project.originalTitle != project.title) col.addView(label(project.originalTitle, 16f))
        col.addView(label(project.blurb))
        col.addView(label(project.statsLine(), 13f))
        val changes = label("", 14f).apply { visibility = View.GONE }
        col.addView(changes)
        // Reads the README off the main thread; the changes label stays hidden unless the brief
        // comes back non-blank.
        background {
            val brief = FlashbackCatalog.changesBriefFromReadme(FlashbackCatalog.fetchText(origin, "${project.path}/README.md"))
            if (brief.isNotBlank()) main.post { changes.text = "What changed\n$brief"; changes.visibility = View.VISIBLE }
        }
        if (!FlashbackOwnership.hasAck(context, FlashbackOwnership.movieKey(project.slug))) {
            notice(col, "Ownership: confirm that you own a copy of “${project.title}” before you watch this edit.", "I own this film") {
                FlashbackHits.acknowledgeTitle(context, origin, project.slug)
            }
        }
        val ladder = FlashbackStreamLadder.options(project, origin)
        // Picks an option using the device's largest HEVC decode height and the title's height; a
        // negative index leaves only the "No stream" label and no buttons.
        val preferred = FlashbackStreamLadder.preferredIndex(ladder, HevcCapability.probe().maxHeight, project.height)
        // A shared mutable flag: the probe below sets it later, and every action object reads it
        // when clicked, so buttons built now still see the result.
        val streamReady = Ref.BooleanRef()
        val status = label("No stream for this title", 13f)
        col.addView(status)
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        col.addView(buttons)
        if (preferred >= 0) {
            status.text = "Checking stream…"
            background {
                val result = FlashbackAssetStatus.probeUrl(ladder[preferred].url)
                main.post {
                    streamReady.element = result.ready
                    status.text = if (result.ready) "Ready to stream" else "Not ready to stream: ${result.message.ifBlank { result.seedState }}"
                }
            }
            buttons.addView(button("Play", FlashbackFocus.Style.PRIMARY, PlayAction(streamReady, this, project, ladder, preferred)))
            ladder.forEachIndexed { i, option -> buttons.addView(button(option.label, action = QueueAction(streamReady, this, project, ladder, i))) }
            // keptCid holds the trimmed CID only when the offline store already keeps it, so the
            // external-player action and the checkbox start from that state.
            val store = IpfsOfflineStore(context)
            val key = project.ipfsCid.trim()
            val keptCid = if (store.isKept(key)) key else ""
            buttons.addView(button("Open in external player", action = OpenExternalAction(streamReady, keptCid, ladder[preferred], this)))
            buttons.addView(button("Open in browser", action = OpenBrowserAction(streamReady, this, ladder[preferred])))
            // Keep offline is offered only for titles that have a CID.
            if (key.isNotEmpty()) {
                val box = CheckBox(context).apply { text = "Keep offline"; setTextColor(cream); isChecked = keptCid.isNotEmpty() }
                box.setOnCheckedChangeListener(ShellCheckedChangeListener(box, store, key, project, this))
                buttons.addView(box)
            }
        }
        // Gives initial focus to the first button, which is Play whenever a stream option exists.
        FlashbackFocus.seedFocus(buttons.getChildAt(0))
        root
    }

    // ---- Theater -----------------------------------------------------------------------------

    fun showTheater(project: FlashbackProject, ladder: List<FlashbackStreamLadder.Option>, idx: Int): Unit = show("theater") {
        currentProject = project
        val frame = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
        val view = RelayVideoPlayerView(context)
        frame.addView(view, FrameLayout.LayoutParams(MATCH, MATCH))
        val option = ladder[idx]
        // Plays through the local node only when the option has a CID and the session is ready;
        // the playback hold follows that choice and is dropped in leaveScreen.
        val viaNode = option.cid.isNotBlank() && IpfsSession.isReady()
        IpfsNetworkState.setPlaybackHold(viaNode)
        // The fallback handler holds the current ladder position in an IntRef that starts at idx.
        view.onRequestFallbackStream = ShowTheaterLadderFallback(ladder, Ref.IntRef().apply { element = idx }, view)
        view.onPlaybackFailed = { lastPlaybackError = it }
        // Falls back to the option's own URL when resolveLocalPlayUrl returns null.
        view.bindSrc(FlashbackStreamLadder.resolveLocalPlayUrl(option) ?: option.url, true, project.subtitlesJson)
        val bar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(12)) }
        bar.addView(label(project.title, 18f), LinearLayout.LayoutParams(0, WRAP, 1f))
        val cc = button("CC", FlashbackFocus.Style.CHIP, ShowTheaterCcChip(view))
        // CC appears only if the player reports subtitle tracks straight after bindSrc; it is not
        // rechecked later.
        cc.visibility = if (view.hasSubtitleTracks()) View.VISIBLE else View.GONE
        bar.addView(cc)
        bar.addView(button("Save", FlashbackFocus.Style.CHIP, ShowTheaterSaveChip(view)))
        frame.addView(bar, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP))
        // The top bar is wrapped in a list and handed to ShowTheaterChromeToggle, which receives
        // every controller visibility change.
        view.onControllerVisibilityChanged = ShowTheaterChromeToggle(arrayListOf(bar))
        view.requestPlayerFocus()
        // Lobby music is told the theater is up; leaveScreen turns this back off after the player
        // has been released.
        lobbyAudio?.setTheater(true)
        // Order on leaving: release the player, drop the playback hold, reconcile the network
        // state with the hold off, then let lobby music return.
        leaveScreen = {
            view.releasePlayer()
            IpfsNetworkState.setPlaybackHold(false)
            IpfsNetworkState.reconcile(context)
            lobbyAudio?.setTheater(false)
        }
        frame
    }

    // ---- Pages, bug report, updates ----------------------------------------------------------

    private fun showMarkdown(title: String, path: String): Unit = show(path) {
        // The page path also serves as the screen name, so each page is its own screen for rebuild
        // and for Back.
        val (root, col) = column()
        col.addView(label(title, 22f))
        val page = RelayMarkdownView(context)
        page.setPlainFallback("Loading…")
        col.addView(page)
        background {
            val md = FlashbackSiteContent.loadMarkdown(context, origin, path)
            // A null result replaces "Loading…" with a fixed failure text.
            main.post { if (md != null) page.setMarkdown(md) else page.setPlainFallback("This page could not be loaded, and no copy is saved on this device.") }
        }
        root
    }

    private fun showBugReport() {
        // Taken before show replaces it, so the report records the screen the user came from
        // rather than "bugs".
        val from = screen
        show("bugs") {
            val (root, col) = column()
            col.addView(label("Report a bug", 22f))
            // Each field adds itself to the column as it is created, so the order of the calls
            // below is the order on screen.
            fun field(hint: String, lines: Int = 1) = EditText(context).apply {
                this.hint = hint
                setTextColor(cream)
                setHintTextColor(Color.GRAY)
                if (lines > 1) { minLines = lines; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
                col.addView(this)
            }
            val title = field("Title")
            val body = field("What happened?", 4)
            val name = field("Your name (optional)")
            val result = label("", 13f)
            col.addView(button("Send", FlashbackFocus.Style.PRIMARY) {
                result.text = "Sending…"
                // The snapshot is taken on the main thread when Send is pressed; the logcat
                // snippet is read on the background thread and copied in.
                val snapshot = FlashbackBugReport.DebugSnapshot(
                    BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, context.packageName,
                    FlashbackBugReport.deviceModelLabel(), Build.VERSION.SDK_INT, origin, from,
                    currentProject?.slug, lastPlaybackError, null,
                )
                // The texts are read here on the main thread, before the background thread starts.
                val t = title.text.toString()
                val b = body.text.toString()
                val n = name.text.toString()
                background {
                    val request = FlashbackBugReport.SubmitRequest(t, b, n, snapshot = snapshot.copy(logcatSnippet = FlashbackBugReport.readLogcatSnippet()))
                    val r = FlashbackBugReport.submit(origin, request)
                    main.post {
                        // Maps each of the four SubmitResult kinds to the text shown under the
                        // button.
                        result.text = when (r) {
                            is FlashbackBugReport.SubmitResult.Ok -> "Thanks! Saved as ${r.filePath}"
                            is FlashbackBugReport.SubmitResult.ValidationError -> r.message
                            is FlashbackBugReport.SubmitResult.HttpError -> "Server error ${r.status}: ${r.detail}"
                            is FlashbackBugReport.SubmitResult.NetworkError -> "Network error: ${r.message}"
                        }
                    }
                }
            })
            col.addView(result)
            root
        }
    }

    /**
     * Any failure becomes null and the "Could not check" message: a null body hitting !!, bad
     * JSON, or a missing versionCode.
     */
    private fun checkUpdates() = background {
        val remote = runCatching {
            val o = JSONObject(FlashbackCatalog.fetchText(origin, "app/version.json")!!)
            // apkUrls maps ABI names to download URLs; when it is missing, the map is empty.
            val abis = o.optJSONObject("apkUrls")
            RemoteAppVersion(
                o.getInt("versionCode"), o.optString("versionName"), o.optString("apkUrl"),
                abis?.keys()?.asSequence()?.associateWith { abis.getString(it) }.orEmpty(),
            )
        }.getOrNull()
        main.post {
            val dialog = AlertDialog.Builder(context).setTitle("Updates")
            when {
                remote == null -> dialog.setMessage("Could not check for updates.")
                // Only a strictly higher versionCode offers a download; an equal or lower one
                // counts as up to date.
                remote.versionCode > BuildConfig.VERSION_CODE -> {
                    // Takes the URL for the first device ABI, in the device's order of preference,
                    // that has an entry, and otherwise the generic apkUrl. For example, ABIs
                    // [arm64-v8a, armeabi-v7a] with only armeabi-v7a listed pick armeabi-v7a.
                    val apk = Build.SUPPORTED_ABIS.firstNotNullOfOrNull { remote.apkUrls[it] } ?: remote.apkUrl
                    dialog.setMessage("Version ${remote.versionName} is available (this is ${BuildConfig.VERSION_NAME}).")
                        .setPositiveButton("Download") { _, _ -> ExternalMediaIntents.openInBrowser(context, apk) }
                }
                else -> dialog.setMessage("Flashback is up to date (${remote.versionName}).")
            }
            dialog.setNegativeButton("Close", null).show()
        }
    }

    // ---- Downloads & seeding -----------------------------------------------------------------

    fun openSeedingManage(): Unit = show("seeding") {
        val (root, col) = column()
        col.addView(label("Downloads & seeding", 22f))
        val status = label("", 14f)
        col.addView(status)
        // Fills the status synchronously from current state when the screen is built.
        refreshSeedingStatus(this, status)
        IpfsOfflineStore(context).all().forEach { col.addView(label(EntryLabelFormatter(it))) }
        col.addView(button("Enable seeding", action = ShowSeedingEnable(status, this)))
        col.addView(button("Disable seeding", action = ShowSeedingDisable(status, this)))
        col.addView(button("Remove all offline") {
            status.text = "Removing…"
            background {
                IpfsSeedingActions.removeAllOffline(context)
                // Rebuilds only if the seeding screen is still on show when the removal finishes.
                main.post { if (screen == "seeding") openSeedingManage() }
            }
        })
        col.addView(button("Cancel downloads") {
            IpfsSeedingActions.cancelAllDownloads(context)
            toast("Downloads cancelled")
        })
        val saved = MovieDownloadService.savedMovies(context)
        col.addView(label(if (saved.isEmpty()) "No saved movies" else "Saved movies", 18f))
        // Sizes are whole mebibytes, truncated: a 1,500,000-byte file shows as 1 MB.
        saved.forEach { file ->
            col.addView(label("${file.name} · ${file.length() / 1_048_576} MB"))
            col.addView(button("Delete") {
                file.delete()
                // The .done file next to the movie is deleted with it, then the screen is rebuilt
                // so the row disappears.
                java.io.File(file.path + ".done").delete()
                openSeedingManage()
            })
        }
        root
    }

    // ---- Playback lab ------------------------------------------------------------------------

    private fun showPlaybackLab(): Unit = show("android-lab") {
        val (root, col) = column()
        col.addView(label("Playback lab", 22f))
        val page = RelayMarkdownView(context)
        col.addView(page)
        val hevc = HevcCapability.probe()
        col.addView(label("${hevc.summaryLine()}\n4K HEVC: ${if (hevc.canDecodeHeight(2160)) "yes" else "no"}", 14f))
        val ipfsInfo = label(if (IpfsSession.isReady()) "IPFS ready: ${IpfsSession.gatewayBaseUrl()}" else "IPFS: stopped", 14f)
        col.addView(ipfsInfo)
        background {
            val md = FlashbackSiteContent.loadMarkdown(context, origin, "content/android-lab.md")
            // The loopback API port is probed off the main thread; the result is only used when
            // the session is not ready.
            val apiOpen = NetworkModule.checkPort("127.0.0.1", IpfsSession.API_PORT)
            main.post {
                md?.let(page::setMarkdown)
                // Readiness is checked again when the post runs, so a node that came up in the
                // meantime keeps its ready text.
                if (!IpfsSession.isReady()) ipfsInfo.text = "IPFS: stopped (API port ${if (apiOpen) "open" else "closed"})"
            }
        }
        col.addView(button("Start IPFS", action = ShowPlaybackLabIpfsStart(ipfsInfo, this)))
        val labPlayer = RelayVideoPlayerView(context)
        col.addView(labPlayer, LinearLayout.LayoutParams(MATCH, dp(220)))
        col.addView(button("Fetch sample over Bitswap") {
            // Uses the first cached library title with a non-blank CID; when no library has loaded
            // yet there is none either.
            val sample = library?.projects?.firstOrNull { it.ipfsCid.isNotBlank() }
            if (sample == null) toast("No library title with a CID yet") else BitswapFetchAction(sample, this, ipfsInfo, labPlayer)()
        })
        col.addView(button("Simulate playback error") { labPlayer.showSimulatedError() })
        col.addView(button("Get VLC") { ExternalMediaIntents.openVlcPlayStore(context) })
        val prefs = FlashbackSubtitlePrefs(context)
        col.addView(checkBox("Turn subtitles on automatically", prefs.autoEnable) { prefs.autoEnable = it })
        col.addView(checkBox("Prefer enhanced subtitles", prefs.preferEnhanced) { prefs.preferEnhanced = it })
        // Only the lab's own player needs releasing when this screen is left.
        leaveScreen = { labPlayer.releasePlayer() }
        root
    }

    // ---- Chat --------------------------------------------------------------------------------

    fun showChat(channel: String): Unit = show("chat") {
        // Normalized once here; every later comparison in the chat screen uses this stored form.
        chatActiveChannel = FlashbackChatApi.normalizeChannel(channel)
        val session = FlashbackChatSession.get(context, origin)
        // The status shows the origin's host; an origin that does not parse to a host is used as
        // it is.
        val host = Uri.parse(origin).host ?: origin
        // No outer scroll: the messages get their own ScrollView, weighted to fill the remaining
        // height.
        val (root, col) = column(scroll = false)
        val status = label(if (session.isConnected()) connectedStatus(host) else "Connecting…", 13f)
        val topic = label("#$chatActiveChannel", 16f)
        val channels = LinearLayout(context)
        col.addView(status)
        col.addView(topic)
        col.addView(HorizontalScrollView(context).apply { addView(channels) })
        val msgCol = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val msgScroll = ScrollView(context).apply { addView(msgCol) }
        col.addView(msgScroll, LinearLayout.LayoutParams(MATCH, 0, 1f))
        // Adds a row of a single-line field and a button; the button passes the field to onAction.
        fun input(hint: String, initial: String, action: String, onAction: (EditText) -> Unit): EditText {
            val row = LinearLayout(context)
            val edit = EditText(context).apply { this.hint = hint; setText(initial); setTextColor(cream); setHintTextColor(Color.GRAY); isSingleLine = true }
            row.addView(edit, LinearLayout.LayoutParams(0, WRAP, 1f))
            row.addView(button(action) { onAction(edit) })
            col.addView(row)
            return edit
        }
        // Sends to the active channel and then clears the field.
        input("Message #$chatActiveChannel", "", "Send") { session.privmsg(chatActiveChannel, it.text.toString()); it.setText("") }
        val nickInput = input("Nick", session.currentNick(), "Rename") { session.changeNick(it.text.toString()) }
        val notify = LinearLayout(context)
        col.addView(HorizontalScrollView(context).apply { addView(notify) })
        // Created now but added to the session only after the history has been appended.
        val listener = ChatListener(status, session, nickInput, host, this, msgCol, msgScroll, topic)
        // The focused channel is cleared again on leaving the screen and on host pause.
        session.setActiveChannel(chatActiveChannel)
        session.setFocusedChannel(chatActiveChannel)
        FlashbackChatNotifier.clearDigest(context)
        session.start()
        // Set by leaveScreen, so the background result is ignored once this chat screen is gone,
        // including when showChat is rebuilt for another channel.
        var left = false
        leaveScreen = { left = true; session.setFocusedChannel(null); session.removeListener(listener) }
        background {
            // Each fetch falls back on its own: failure counts as unhealthy, no channels, or no
            // history.
            val healthy = runCatching { FlashbackChatApi.fetchHealth(origin) }.getOrDefault(false)
            val list = runCatching { FlashbackChatApi.fetchChannels(origin) }.getOrDefault(emptyList())
            val history = runCatching { FlashbackChatApi.fetchHistory(origin, chatActiveChannel) }.getOrDefault(emptyList())
            main.post {
                if (left) return@post
                if (!healthy) status.text = "Chat server at $host is not answering"
                list.forEach { ch ->
                    val name = if (ch.name == chatActiveChannel) "[#${ch.name}]" else "#${ch.name}"
                    // Each chip rebuilds the chat screen for its channel; the active channel is
                    // shown in brackets.
                    channels.addView(button(name, FlashbackFocus.Style.CHIP) { showChat(ch.name) })
                    if (ch.name == chatActiveChannel && ch.topic.isNotBlank()) topic.text = "#${ch.name} — ${ch.topic}"
                }
                fillNotifySettings(notify, list.map { it.name })
                // The history goes in before the listener is added, so live messages follow the
                // backlog.
                history.forEach { appendChatMessage(this, msgCol, msgScroll, it) }
                session.addListener(listener)
                if (session.isConnected()) status.text = connectedStatus(host)
            }
        }
        root
    }

    /**
     * Rebuilt from saved prefs each time; All and None redraw the row so the checkboxes match what
     * was saved.
     */
    private fun fillNotifySettings(row: LinearLayout, names: List<String>) {
        row.removeAllViews()
        val changed = { FlashbackChatRuntime.onNotifyPrefsChanged() }
        val chosen = FlashbackChatPrefs.notifyChannels(context)
        row.addView(label("Notify: "))
        names.forEach { name ->
            row.addView(checkBox("#$name", name in chosen) { on ->
                val now = FlashbackChatPrefs.notifyChannels(context)
                FlashbackChatPrefs.setNotifyChannels(context, if (on) now + name else now - name)
                changed()
            })
        }
        row.addView(button("All", FlashbackFocus.Style.CHIP) { FlashbackChatPrefs.selectAll(context, names); changed(); fillNotifySettings(row, names) })
        row.addView(button("None", FlashbackFocus.Style.CHIP) { FlashbackChatPrefs.selectNone(context); changed(); fillNotifySettings(row, names) })
        row.addView(checkBox("Listen in background", FlashbackChatPrefs.listenWhileBackground(context)) {
            FlashbackChatPrefs.setListenWhileBackground(context, it)
            changed()
        })
        // A saved value outside this list gives index -1, which becomes 0. The spinner's first
        // report is then 1, which differs from the saved value and is saved.
        val minutes = listOf(1, 5, 10, 15, 30, 60)
        val quiet = Spinner(context)
        quiet.adapter = CreamSpinnerAdapter(minutes.map { "Quiet $it min" }.toMutableList(), this, context)
        quiet.setSelection(minutes.indexOf(FlashbackChatPrefs.quietMinutes(context)).coerceAtLeast(0))
        quiet.onItemSelectedListener = onSelected { pos ->
            // The spinner reports its first selection too; only a change is saved.
            if (minutes[pos] != FlashbackChatPrefs.quietMinutes(context)) {
                FlashbackChatPrefs.setQuietMinutes(context, minutes[pos])
                changed()
            }
        }
        row.addView(quiet)
    }

    private fun onSelected(action: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = action(position)
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }

    // ---- Lobby music -------------------------------------------------------------------------

    private fun showLobbyMusic(): Unit = show("lobby-music") {
        val (root, layout) = column()
        layout.addView(label("Lobby music", 22f))
        val modes = FlashbackLobbyPrefs.PLAYLISTS
        val todayLine = label("", 15f)
        val nowPlaying = label("", 14f)
        val picker = Spinner(context)
        picker.adapter = CreamSpinnerAdapter(modes.map(FlashbackLobbyPrefs::playlistLabel).toMutableList(), this, context)
        picker.setSelection(modes.indexOf(FlashbackLobbyPrefs.mode(context)).coerceAtLeast(0))
        // Only a mode different from the saved one is saved, so the spinner's first report after
        // setSelection changes nothing.
        val choose = { mode: String ->
            if (mode != FlashbackLobbyPrefs.mode(context)) {
                FlashbackLobbyPrefs.setMode(context, mode)
                lobbyAudio?.refresh()
                syncLobbyCaption(todayLine, nowPlaying, this, mode)
            }
        }
        picker.onItemSelectedListener = onSelected { choose(modes[it]) }
        layout.addView(picker)
        layout.addView(button("Next") {
            // cycle saves and returns the next mode. Moving the picker then reports that already
            // saved mode to choose, which ignores it, so refresh and the caption run once, here.
            val mode = FlashbackLobbyPrefs.cycle(context)
            picker.setSelection(modes.indexOf(mode))
            lobbyAudio?.refresh()
            syncLobbyCaption(todayLine, nowPlaying, this, mode)
        })
        layout.addView(label("Volume", 13f))
        layout.addView(SeekBar(context).apply {
            max = 100
            // The saved volume runs from 0 to 1 and the bar from 0 to 100: 0.5 shows as 50.
            progress = (FlashbackLobbyPrefs.volume(context) * 100).toInt()
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                var touching = false
                override fun onProgressChanged(bar: SeekBar?, value: Int, fromUser: Boolean) {
                    if (!fromUser) return
                    FlashbackLobbyPrefs.setVolume(context, value / 100f)
                    // A D-pad step applies at once; a drag applies when the finger lifts.
                    if (!touching) lobbyAudio?.refresh()
                }
                override fun onStartTrackingTouch(bar: SeekBar?) { touching = true }
                override fun onStopTrackingTouch(bar: SeekBar?) { touching = false; lobbyAudio?.refresh() }
            })
        })
        layout.addView(todayLine)
        layout.addView(nowPlaying)
        syncLobbyCaption(todayLine, nowPlaying, this, FlashbackLobbyPrefs.mode(context))
        // The poll is tied to the layout's attach state, not to leaveScreen.
        val poll = LobbyMusicPoll(layout, this, todayLine, nowPlaying)
        layout.addOnAttachStateChangeListener(LobbyMusicAttachListener(layout, poll))
        root
    }

    // ---- Host callbacks ----------------------------------------------------------------------

    fun onConfigurationChanged() {
        // The theater keeps its player; every other screen is built again for the new size.
        if (screen == "theater") requestLayout() else rebuild?.invoke()
    }

    fun onHostResume() {
        // Restarts the marquee only while one exists and animations are enabled.
        nowShowingMarquee?.let { if (NowShowingMarquee.animationsEnabled(context.contentResolver)) it.start() }
        lobbyAudio?.resume()
        // Host pause cleared the focused channel; it is restored only when chat is the screen on
        // show.
        if (screen == "chat") FlashbackChatSession.peek()?.setFocusedChannel(chatActiveChannel)
    }

    fun onHostPause() {
        nowShowingMarquee?.stop()
        lobbyAudio?.pause()
        // In the background the open channel notifies like any other.
        FlashbackChatSession.peek()?.setFocusedChannel(null)
    }

    /** Back leaves the theater for its title, any other screen for the library; true when handled. */
    fun onBackPressed(): Boolean {
        val project = currentProject
        when {
            screen == "theater" && project != null -> showTitle(project)
            screen != "library" -> showLibrary()
            else -> return false
        }
        return true
    }

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        @JvmStatic
        fun connectedStatus(host: String): String = "Connected to $host"

        @JvmStatic
        fun appendChatMessage(shell: FlashbackNativeShell, msgCol: LinearLayout, msgScroll: ScrollView, msg: FlashbackChatMessage) {
            // Both sides are in normalized form, so messages for any other channel are dropped.
            if (FlashbackChatApi.normalizeChannel(msg.channel) != shell.chatActiveChannel) return
            // An action renders as "* nick text": nick n1 with the text "waves" gives "* n1
            // waves"; any other kind gives "n1: waves".
            val line = if (msg.kind == "action") "* ${msg.nick} ${msg.text}" else "${msg.nick}: ${msg.text}"
            msgCol.addView(shell.label(line, 14f))
            // Posted so the scroll happens after the new line has been laid out.
            msgScroll.post { msgScroll.fullScroll(View.FOCUS_DOWN) }
        }

        @JvmStatic
        fun syncLobbyCaption(todayLine: TextView, nowPlaying: TextView, shell: FlashbackNativeShell, mode: String) {
            val source = FlashbackLobbyPrefs.resolve(mode)
            // A null source means the mode plays nothing.
            todayLine.text = if (source == null) "Music is off" else "Today: ${source.label}"
            // For radio the caption comes from a background fetch; for a local playlist it is read
            // from the player and stays empty until a track has been prepared.
            if (source?.kind == FlashbackLobbyPrefs.Kind.RADIO) {
                shell.background {
                    val line = SomaFm.fetchNowPlaying(source.id)
                    shell.main.post { nowPlaying.text = line?.let { "Now playing: $it" }.orEmpty() }
                }
            } else {
                nowPlaying.text = shell.lobbyAudio?.nowPlaying?.takeIf { it.isNotBlank() }?.let { "Now playing: $it" }.orEmpty()
            }
        }

        /** The title's Keep offline box: keeps and pins the CID, or removes and unpins it. */
        @JvmStatic
        fun handleCheckedChange(
            box: CheckBox,
            store: IpfsOfflineStore,
            key: String,
            project: FlashbackProject,
            shell: FlashbackNativeShell,
            button: CompoundButton,
            checked: Boolean,
        ) {
            val ctx = shell.context
            // Unchecking takes the entry out of the store at once; unpinning and reconciling run
            // in the background.
            if (!checked) {
                store.remove(key)
                shell.background {
                    IpfsSession.pinRm(key)
                    IpfsNetworkState.reconcile(ctx)
                    shell.main.post { shell.toast("Removed from offline: ${project.title}") }
                }
                return
            }
            // The entry is kept before pinning starts and removed again if the pin does not
            // succeed.
            store.keep(key, project.title, project.slug)
            // The box stays disabled while the pin runs, so it cannot be toggled halfway through.
            button.isEnabled = false
            shell.background {
                var pinned = false
                // Waits up to 120,000 ms for the node; if it is not ready by then, pinned stays
                // false and the keep is undone.
                if (IpfsSession.ensureStartedAndReady(ctx, 120_000L)) {
                    // begin and end bracket the pin in try/finally, so the active pin-job count
                    // falls back even if fetching or pinAdd throws.
                    IpfsNetworkState.beginPinJob()
                    try {
                        IpfsSession.ensureFetching(key)
                        pinned = IpfsSession.pinAdd(key)
                    } finally {
                        IpfsNetworkState.endPinJob()
                    }
                }
                if (!pinned) store.remove(key)
                // Reconciles the network state after either outcome, once the store holds its
                // final state.
                IpfsNetworkState.reconcile(ctx)
                shell.main.post {
                    button.isEnabled = true
                    if (!pinned) {
                        // The listener is detached while the box is unchecked, so the revert does
                        // not run the remove path; a fresh listener is attached afterwards.
                        box.setOnCheckedChangeListener(null)
                        box.isChecked = false
                        box.setOnCheckedChangeListener(ShellCheckedChangeListener(box, store, key, project, shell))
                    }
                    shell.toast(if (pinned) "Kept offline: ${project.title}" else "Keep offline failed: ${IpfsSession.lastError()}")
                }
            }
        }

        @JvmStatic
        fun refreshSeedingStatus(shell: FlashbackNativeShell, view: TextView) {
            val ctx = shell.context
            val store = IpfsOfflineStore(ctx)
            // The peer count is read only when the session is ready.
            val node = if (IpfsSession.isReady()) "ready · ${IpfsSession.peerCount()} peers" else "not running"
            // Free space is shown in whole mebibytes, truncated like the movie sizes.
            view.text = "Seeding: ${if (store.seedingEnabled()) "on" else "off"}\n" +
                "Kept titles: ${store.all().size}\n" +
                "Node: $node · pin jobs: ${IpfsNetworkState.activePinJobCount()}\n" +
                "${IpfsNetworkState.notificationText(ctx)}\n" +
                "Free space: ${MovieDownloadService.freeBytes(ctx) / 1_048_576} MB"
        }
    }
}
