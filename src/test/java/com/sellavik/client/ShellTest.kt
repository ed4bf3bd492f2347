/*
 * Exercises MainActivity's FlashbackNativeShell from end to end. It covers navigation and back,
 * the library and its Now Showing row, title details and playback gating, the theater's quality
 * fallback and saving a movie. It also covers a download cut off midway, bug reports written to
 * the origin, markdown pages, the theme toggle and the update check. Each test starts after
 * Host.boot with a new activity whose library has loaded, and reads the shell's screen field to
 * see where navigation went. tap climbs to the nearest clickable parent so a card can be opened by
 * its title, and several checks read or write files under stubs/run that the origin uses.
 */
package com.sellavik.client

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.galvario.relayruntime.demo.RelayMarkdownView
import com.galvario.relayruntime.demo.RelayVideoPlayerView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** Flashback's jobs through MainActivity and its shell, against the origin stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ShellTest {
    private lateinit var ctrl: ActivityController<MainActivity>
    private lateinit var shell: FlashbackNativeShell

    @Before
    fun start() {
        Host.boot()
        ctrl = Robolectric.buildActivity(MainActivity::class.java).setup()
        shell = ctrl.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FlashbackNativeShell
        // Every test begins only after All titles shows, so the library has loaded.
        assertTrue(Host.idleUntil { shows("All titles") })
    }

    /**
     * Matches a substring of any text, not only a whole text.
     */
    private fun shows(text: String, root: View = shell) = Host.texts(root).any { text in it }

    private fun await(text: String, root: View = shell) = assertTrue(text, Host.idleUntil { shows(text, root) })

    /** Clicks the view showing [text], or its nearest clickable parent (a card). */
    private fun tap(text: String, root: View = shell) {
        // The error lists every visible text, which shows what was on screen when a tap misses.
        var v: View = Host.find(root, text) ?: error("no \"$text\" among ${Host.texts(root)}")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        // A short idle lets the click's posted work run.
        Host.idle(100)
    }

    /**
     * A lazy pre-order walk that includes the receiver itself.
     */
    private fun View.all(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

    private fun openTheater(title: String, option: String) {
        tap(title)
        await("Ready to stream")
        tap(option)
        // The option must land on the theater screen.
        assertEquals("theater", shell.screen)
    }

    private fun dialog(message: String) = Host.idleUntil {
        // Waits for a dialog that is showing with exactly this message. No dialog counts as false.
        ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message == message } == true
    }

    @Test
    fun drawerBackAndSettingsKey() {
        val activity = ctrl.get()
        // Every drawer item from FlashbackSiteContent must be present by title.
        FlashbackSiteContent.drawerItems(activity).forEach { assertNotNull(it.title, Host.find(shell, it.title)) }
        // The Settings key must be handled, which opens the drawer tapped next.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SETTINGS, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SETTINGS)))
        tap("Legal")
        assertEquals("content/legal.md", shell.screen)
        // Back climbs one level at a time: a page or title goes to the library, the theater goes
        // to the title, and back from the library finishes the activity.
        activity.onBackPressed()
        assertEquals("library", shell.screen)
        openTheater("The General: Tightened", "Play")
        activity.onBackPressed()
        assertEquals("title", shell.screen)
        activity.onBackPressed()
        assertEquals("library", shell.screen)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun libraryListsTitlesMovesNowShowingAndOffersRetry() {
        listOf("Metropolis: Restored Edit", "Nosferatu: Lean Cut", "The General: Tightened", "Caligari Redux").forEach { assertTrue(it, shows(it)) }
        // moves compares the first NowShowingScroller's scrollX before and after two seconds of
        // main-looper time.
        val row = shell.all().filterIsInstance<NowShowingScroller>().first()
        fun moves(): Boolean = row.scrollX.let { x -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); row.scrollX != x }
        assertTrue(moves())
        // Stopping the activity must halt the auto-scroll, and restarting resumes it.
        ctrl.stop()
        assertFalse(moves())
        ctrl.restart()
        assertTrue(moves())
        // A second shell on an unreachable origin must show the load error, and Retry switches it
        // straight back to loading.
        val down = FlashbackNativeShell(ctrl.get(), "https://down.example")
        await("Could not load the library", down)
        tap("Retry", down)
        assertTrue(shows("Loading library", down))
    }

    @Test
    fun titleShowsDetailsAcknowledgesOnceAndPlaysOnlyWhenReady() {
        tap("Nosferatu: Lean Cut")
        await("Not ready to stream")
        tap("Play")
        // Play on a title not yet ready only toasts and stays on the title screen.
        assertEquals("Not ready to stream on this server yet.", ShadowToast.getTextOfLatestToast())
        assertEquals("title", shell.screen)

        tap("Library")
        tap("The General: Tightened")
        listOf("The General (1926)", "every gag kept, every lull gone.", "edit 64m · 1080p").forEach { assertTrue(it, shows(it)) }
        await("What changed\n- Trimmed the recruiting office scene\n- Kept every train gag")
        val log = File("stubs/run/hits.log")
        // Counts log lines that record a movie_view for this title's path, with 0 before the log
        // exists.
        fun hits() = if (log.exists()) log.readLines().count { "\"movie_view\"" in it && "\"/general-tightened\"" in it } else 0
        val before = hits()
        tap("I own this film")
        // The acknowledgement sends exactly one hit.
        assertTrue(Host.idleUntil { hits() == before + 1 })
        tap("Library")
        tap("The General: Tightened")
        // Once acknowledged, the button is gone on the next visit.
        assertNull(Host.find(shell, "I own this film"))
        await("Ready to stream")
        tap("Open in external player") // no player app here: the plain link opens, not an empty chooser
        // With no player app installed, a plain VIEW intent with no type is started.
        shadowOf(Host.app).nextStartedActivity.let { assertEquals(listOf(Intent.ACTION_VIEW, null), listOf(it.action, it.type)) }
        tap("Play")
        assertEquals("theater", shell.screen)
        // Playing must not send another movie_view hit.
        assertEquals(before + 1, hits())
    }

    @Test
    fun theaterFallsDownTheLadderThenShowsTheErrorCard() {
        // Full quality is the top rung, so two steps down remain on the ladder.
        openTheater("Metropolis: Restored Edit", "Full quality (4K HEVC)")
        val player = shell.all().filterIsInstance<RelayVideoPlayerView>().first()
        assertNotNull(Host.find(shell, "CC"))
        val controller = shell.all().filterIsInstance<PlayerView>().first()
        controller.showController()
        assertTrue(Host.idleUntil { controller.isControllerFullyVisible })
        controller.hideController()
        // Hiding the controller also hides the Save and CC chips, and showing it brings Save back.
        assertTrue(Host.idleUntil { "Save" !in Host.texts(shell) && "CC" !in Host.texts(shell) })
        controller.showController()
        assertTrue(Host.idleUntil { "Save" in Host.texts(shell) })
        // Only one Save chip may exist, and it is the bar's.
        assertFalse("Save offline" in Host.texts(shell)) // one Save chip: the bar's
        // A stream the player cannot parse: it asks the ladder for the next option each time.
        val broken = "https://app-home.example/metropolis-restored/README.md"
        // Each bind of a non-video URL fails, and each failure steps one rung down: first to
        // 1080p, then to 720p.
        for (next in listOf("1080p (H.264)", "720p (H.264)")) {
            player.bindSrc(broken)
            assertTrue(next, Host.idleUntil { ShadowToast.getTextOfLatestToast() == "Switching to $next…" })
            Host.idle(500)
            assertFalse(shows("File couldn't be read"))
        }
        // With the ladder used up, the third failure shows the error card.
        player.bindSrc(broken)
        await("File couldn't be read")
    }

    @Test
    fun saveChipDownloadsTheMovie() {
        openTheater("The General: Tightened", "Play")
        val dir = shell.context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
        // Free space is available blocks times block size: 2^20 blocks of 4096 bytes is 4 GiB.
        ShadowStatFs.registerStats(dir, 1 shl 20, 1 shl 20, 1 shl 20) // the host's free space: 4 GB
        tap("Save")
        assertTrue(Host.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        // The positive button must read Save.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Save", text) }.performClick()
        // A .done file next to a saved movie marks a finished download.
        assertTrue(Host.idleUntil { MovieDownloadService.savedMovies(shell.context).any { File(dir, it.name + ".done").isFile } })
        assertTrue(MovieDownloadService.savedMovies(shell.context).single().length() > 1000)
    }

    @Test
    fun aSaveCutOffMidwayIsToldAndLeavesNoPartialFile() {
        val nm = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        // A raw socket on a free port plays the server, so the test decides when the stream
        // breaks.
        ServerSocket(0).use { server ->
            val cut = CountDownLatch(1)
            Thread {
                // The reply sends one chunk of 1000 bytes (3e8 hex) and no final chunk, then holds
                // the socket until the latch opens.
                server.accept().use { s ->
                    s.getOutputStream().apply { write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n".toByteArray() + ByteArray(1000) + "\r\n".toByteArray()); flush() }
                    cut.await()
                }
            }.start()
            val url = "http://localhost:${server.localPort}/film.mp4"
            // Bytes in progress go to .part beside the final file.
            val part = File(MovieDownloadService.fileFor(Host.app, url).path + ".part")
            Host.app.startService(Intent(Host.app, MovieDownloadService::class.java).putExtra(MovieDownloadService.EXTRA_URL, url))
            // The partial file must reach exactly the 1000 bytes sent before the cut.
            assertTrue(Host.idleUntil { part.length() == 1000L })
            cut.countDown() // the connection breaks mid-movie
            // After the break, the partial file is deleted and a failure notification is posted.
            assertTrue(Host.idleUntil { !part.exists() && nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Flashback download failed" } })
        }
    }

    @Test
    fun bugReportLandsOnTheOriginAndAnEmptyOneIsRefused() {
        tap("Bugs")
        tap("Send")
        // An empty report is refused with a prompt.
        await("Please write a short title or message.")
        val fields = shell.all().filterIsInstance<EditText>().toList()
        // There are three fields in order: title, message, and an optional name.
        assertEquals(listOf("Title", "What happened?", "Your name (optional)"), fields.map { it.hint.toString() })
        fields.zip(listOf("Subtitles drift", "They lag by a second.", "Tess")).forEach { (f, t) -> f.setText(t) }
        tap("Send")
        await("Thanks! Saved as ")
        val path = Host.texts(shell).first { it.startsWith("Thanks!") }.removePrefix("Thanks! Saved as ")
        // The saved path lies under the android comments folder and ends in -bug.
        assertTrue(path, path.startsWith(".relay/comments/by-path/android/") && path.endsWith("-bug"))
        // Received files land under stubs/run/writes, and this one is deleted after reading.
        val file = File("stubs/run/writes/$path")
        val text = file.readText()
        file.delete()
        // The file opens with front matter giving kind, path and created time, then the name,
        // title, message and a debug snapshot.
        assertTrue(text, text.startsWith("---\nkind: bug\npath: \"/android\"\ncreated: "))
        assertTrue(text, "name: \"Tess\"\n---\n\nSubtitles drift\n\nThey lag by a second.\n\n### Android debug snapshot" in text)
        // The snapshot records the current screen and the origin.
        assertTrue(text, "- screen: library" in text && "- origin: https://app-home.example" in text)
    }

    @Test
    fun sitePageShowsOriginMarkdownElseTheBundledCopy() {
        // With the origin down, App shows the bundled copy. The working shell shows the origin's
        // page.
        val down = FlashbackNativeShell(ctrl.get(), "https://down.example")
        tap("App", down)
        await("Play in the theater, switch quality", down)
        tap("App")
        await("The Android app plays every title")
        // A page's links take the colour its view is given.
        val page = RelayMarkdownView(shell.context).apply { linkColor = Color.RED; setMarkdown("[Terms](https://app-home.example/terms)") }
        // The paint starts from the view's link colour, and the span's updateDrawState then
        // applies it.
        val paint = TextPaint().apply { linkColor = page.linkTextColors.defaultColor }
        (page.text as Spanned).getSpans(0, page.text.length, ClickableSpan::class.java).single().updateDrawState(paint)
        // The link draws in the linkColor given to the view.
        assertEquals(Color.RED, paint.color)
    }

    @Test
    fun themeEntryFlipsBackdropAndLabel() {
        // The backdrop is the first child of the shell's first child.
        val image = (shell.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        // Each tap flips both the label and the backdrop resource to the other theme.
        tap("Theme: Velvet")
        assertNotNull(Host.find(shell, "Theme: Classic"))
        assertEquals(R.drawable.fb_theater_bg_classic, shadowOf(image.drawable).createdFromResId)
        tap("Theme: Classic")
        assertEquals(R.drawable.fb_theater_bg_velvet, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun updatesOfferTheNewerApkElseSayUpToDate() {
        val code = File("stubs/run/app-version-code")
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        // Registers an activity that handles https VIEW intents so the APK link can open.
        shadowOf(Host.app.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("https")
            })
        }
        try {
            tap("Updates")
            // The origin offers 1.0.75 while the app is 1.0.74.
            assertTrue(dialog("Version 1.0.75 is available (this is 1.0.74)."))
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Host.idle(100)
            // The started intent is a chooser whose EXTRA_INTENT carries the APK link.
            val apk = shadowOf(Host.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString!!
            assertTrue(apk, apk.matches(Regex("https://app-home\\.example/app/flashback-1\\.0\\.75[-a-z0-9_]*\\.apk")))
            // With the version file set to 74, the check must report up to date.
            code.writeText("74")
            tap("Updates")
            assertTrue(dialog("Flashback is up to date (1.0.74)."))
        } finally {
            // The file is deleted so later tests see the default newer version.
            code.delete()
        }
    }
}
