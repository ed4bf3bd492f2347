/*
 * Runs RelayClientActivity, whose content view is a RelayClientShell with one tab per configured
 * server plus a Settings entry. Each server's hook bundle must render online, and render again
 * from the disk cache when HTTPS is unreachable. A separate test checks that VNodeRenderer keeps
 * the same nested video player across a re-render that only adds a pause command. Another checks
 * that the Settings dialog persists its checkbox and number field and deletes saved movies along
 * with their .done markers. rendered treats the entry name, its first comment line and an imported
 * module all appearing as proof that a bundle was loaded.
 */
package com.sellavik.client

import android.app.AlertDialog
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import com.galvario.relayruntime.demo.RelayVideoPlayerView
import com.galvario.relayruntime.demo.VNodeRenderer
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class RelayClientTest {
    /**
     * This is the entry path requested from every server, and it also shows as text in the
     * rendered tree.
     */
    private val entry = "hooks/client/get.jsx"
    /**
     * As a getter it is read from the current app's files dir on each use. The cache holds one
     * subdirectory per origin.
     */
    private val cache get() = File(Host.app.filesDir, "relay-hook-cache")

    @Before fun boot() = Host.boot()

    private fun start(): RelayClientShell {
        // Each call builds a new activity, so the offline part starts from scratch and can only
        // use the cache.
        val activity = Robolectric.buildActivity(RelayClientActivity::class.java).setup().get()
        return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RelayClientShell
    }

    /** Waits for the stand-in's tree: the entry file, its first line and the imported module. */
    private fun rendered(shell: View) = Host.idleUntil {
        Host.texts(shell).containsAll(listOf(entry, "// Relay client entry (stand-in origin): the home tab of the relay.", "hooks/client/lib/banner.jsx"))
    }

    private fun settings(shell: RelayClientShell): AlertDialog {
        Host.click(shell, "Settings")
        // Returns the most recent dialog, which the Settings tap is expected to have opened.
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /**
     * Collects views in depth-first order. A matching view is not searched further, so a match
     * nested inside another match is left out.
     */
    private fun <T : View> ViewGroup.all(cls: Class<T>): List<T> = (0 until childCount).map { getChildAt(it) }
        .flatMap { if (cls.isInstance(it)) listOf(cls.cast(it)) else if (it is ViewGroup) it.all(cls) else emptyList() }

    @Test
    fun serverTabsRenderTheirHooksOnlineAndFromCache() {
        var shell = start()
        assertTrue(rendered(shell))
        // Before anything is added, the texts start with the one server tab, then Settings.
        assertEquals(listOf("relay-origin.example", "Settings"), Host.texts(shell).take(2))

        // A second server added in Settings gets its own tab, render and cache directory.
        val dialog = settings(shell)
        val root = dialog.window!!.decorView as ViewGroup
        // The second EditText takes a new server origin. The trailing slash is part of the input
        // and must not create a separate cache.
        root.all(EditText::class.java)[1].setText("https://app-home.example/")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Two cache directories, one per origin, show that the new server was loaded.
        assertTrue(Host.idleUntil { cache.list()?.size == 2 })
        assertTrue(rendered(shell))
        assertEquals(listOf("relay-origin.example", "app-home.example", "Settings"), Host.texts(shell).take(3))

        // With the origin unreachable (every HTTPS request goes to a closed proxy port), a fresh
        // start renders the same tree from the disk cache.
        val closed = ServerSocket(0).use { it.localPort }
        // Binding port 0 and closing the socket picks a free port that nothing listens on, so
        // every HTTPS connection through this proxy is refused. These JVM-wide properties are
        // cleared in finally so later tests reach the network.
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", "$closed")
        try {
            shell = start()
            assertTrue(rendered(shell))
            Host.click(shell, "relay-origin.example")
            assertTrue(rendered(shell))
            // No text starting with the warning sign means the cached tab showed no error card.
            assertFalse(Host.texts(shell).any { it.startsWith("⚠") })
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    @Test
    fun aReRenderKeepsTheNestedPlayerAndItsPause() {
        val renderer = VNodeRenderer(Host.app)
        val container = FrameLayout(Host.app)
        // The props suffix is spliced into the player's props object, so the second render changes
        // only props, not the tree's shape.
        fun tree(props: String) = """{"Element":{"tag":"div","children":[{"Element":{"tag":"relay-video-player",
            "props":{"src":"https://app-home.example/general-tightened/general.1080p.mp4","autoPlay":true$props}}}]}}"""
        assertTrue(renderer.render(tree(""), container) {})
        val player = container.all(RelayVideoPlayerView::class.java).single()
        // The idle lets the player set up before the pause arrives.
        Host.idle(500)
        // CMD_PAUSE with commandSeq 1 asks the player already in the tree to pause.
        assertTrue(renderer.render(tree(""","command":${RelayVideoPlayerView.CMD_PAUSE},"commandSeq":1"""), container) {})
        // The same view instance must survive the re-render; a new one would lose the pause.
        assertEquals(listOf(player), container.all(RelayVideoPlayerView::class.java))
        Host.idle(500)
        assertFalse(player.all(PlayerView::class.java).single().player!!.playWhenReady)
        player.releasePlayer()
    }

    @Test
    fun settingsPersistAndDeleteSavedMovies() {
        val movies = Host.app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
        // 3 shl 20 bytes is 3 MiB, which the dialog lists as 3 MB in its Delete label.
        val movie = File(movies, "relay-nosferatu.mp4").apply { writeBytes(ByteArray(3 shl 20)) }
        File(movies, "relay-nosferatu.mp4.done").createNewFile()
        var shell = start()
        var dialog = settings(shell)
        // The checkbox is ticked and the first EditText set to 6, and the next start must read
        // both back.
        Host.click(dialog.window!!.decorView, "Skip affirmation checks")
        (dialog.window!!.decorView as ViewGroup).all(EditText::class.java)[0].setText("6")
        Host.click(dialog.window!!.decorView, "Delete relay-nosferatu.mp4 (3 MB)")
        // Delete acts at once, before the positive button is pressed.
        assertFalse(movie.exists() || File(movies, "relay-nosferatu.mp4.done").exists())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // A new activity must load the saved settings and find no offline movies.
        shell = start()
        dialog = settings(shell)
        val root = dialog.window!!.decorView as ViewGroup
        assertTrue(root.all(CheckBox::class.java)[0].isChecked)
        assertEquals("6", root.all(EditText::class.java)[0].text.toString())
        assertTrue(Host.find(root, "No offline movies") != null)
    }
}
