/*
 * Checks the Keep offline toggle on a title, which pins and unpins the title's CID on the IPFS
 * node. It also checks the Downloads & seeding screen, which lists kept titles, turns seeding off
 * and on, removes every title and deletes saved movies. pinned asks the node's HTTP API for
 * recursive pins directly, so the assertions see the node's real state. setPlaybackHold keeps the
 * node running during the first test, and tearDown releases it before stopNode waits for the
 * daemon to exit.
 */
package com.sellavik.client

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 6 and 7: Keep offline pins on the node; the Downloads screen and the ways it opens. */
@RunWith(RobolectricTestRunner::class)
class SeedingTest {
    private val title = "Metropolis: Restored Edit"

    @Before fun setUp() = Host.boot()

    @After fun tearDown() {
        // The hold is released first, since a held node would keep running and make stopNode's
        // wait fail.
        IpfsNetworkState.setPlaybackHold(false)
        IpfsNodeTest.stopNode()
    }

    /**
     * A null intent gives a plain launch, and each call starts a new activity.
     */
    private fun open(intent: Intent? = null): View =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().window.decorView

    /**
     * Gives an empty string when no status shows, so startsWith checks fail cleanly instead of
     * throwing.
     */
    private fun status(root: View) = Host.texts(root).firstOrNull { it.startsWith("Seeding: ") }.orEmpty()

    private fun pinned(cid: String): Boolean {
        // The node's RPC API is called with POST, and the Keys object in the reply is keyed by
        // CID.
        val c = URL("${IpfsSession.apiBaseUrl()}/api/v0/pin/ls?type=recursive").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        return JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("Keys").has(cid)
    }

    /**
     * Waits up to 60 seconds for the latest toast because pinning goes through the node. The
     * expected text doubles as the failure message.
     */
    private fun toastUntil(text: String) = assertTrue(text, Host.idleUntil(60_000) { ShadowToast.getTextOfLatestToast() == text })

    @Test
    fun keepOfflinePinsAndDownloadsScreenUnpinsRepinsAndRemoves() {
        IpfsNetworkState.setPlaybackHold(true) // as the theater does while it plays over the node: the node stays up
        val root = open()
        assertTrue(Host.idleUntil { Host.find(root, title) != null })
        (Host.find(root, title)!!.parent as View).performClick()
        Host.click(root, "Keep offline")
        toastUntil("Kept offline: $title")
        // After the first Keep offline, the store must hold exactly one title.
        val cid = IpfsOfflineStore(Host.app).all().single().cid
        assertTrue(pinned(cid))
        // A second tap on the same title unpins it and drops it from the store, and a third tap
        // pins it again.
        Host.click(root, "Keep offline")
        toastUntil("Removed from offline: $title")
        assertFalse(pinned(cid) || IpfsOfflineStore(Host.app).isKept(cid))
        Host.click(root, "Keep offline")
        toastUntil("Kept offline: $title")
        assertTrue(pinned(cid))

        // The node's notification opens the Downloads screen.
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        // Exactly one notification carries the node's title. Its text counts kept titles, and its
        // content intent is replayed to open Downloads.
        val note = shadowOf(nm).allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Flashback IPFS node" }
        assertEquals("Seeding 1 offline title", note.extras.getString(Notification.EXTRA_TEXT))
        val seeding = open(shadowOf(note.contentIntent).savedIntent)
        assertTrue(Host.texts(seeding).containsAll(listOf("Downloads & seeding", "• $title")))
        assertTrue(status(seeding), status(seeding).startsWith("Seeding: on\nKept titles: 1\nNode: ready"))

        Host.click(seeding, "Disable seeding")
        assertTrue(Host.idleUntil { status(seeding).startsWith("Seeding: off") })
        // Disabling seeding unpins the CID but leaves the title listed, and enabling pins it
        // again.
        assertFalse(pinned(cid))
        Host.click(seeding, "Enable seeding")
        assertTrue(Host.idleUntil { status(seeding).startsWith("Seeding: on") })
        assertTrue(pinned(cid))

        // Nothing else needs the node: Remove all clears the list and the node stops.
        IpfsNetworkState.setPlaybackHold(false)
        // With the hold released and nothing kept, nothing needs the node, so its process must
        // exit.
        Host.click(seeding, "Remove all offline")
        assertTrue(Host.idleUntil { status(seeding).contains("Kept titles: 0") })
        assertFalse(Host.texts(seeding).contains("• $title"))
        assertTrue(Host.idleUntil { ProcessHandle.current().children().count() == 0L })
    }

    @Test
    fun downloadsScreenOpensFromDrawerExtraAndActionAndDeletesSavedMovie() {
        // Both the explicit action and the open_seeding extra must open the Downloads screen.
        assertTrue("Downloads & seeding" in Host.texts(open(Intent("com.sellavik.client.ipfs.OPEN_SEEDING"))))
        assertTrue("Downloads & seeding" in Host.texts(open(Intent().putExtra("open_seeding", true))))
        // fileFor gives the path the download service uses for this URL, with .done marking a
        // finished file.
        val movie = MovieDownloadService.fileFor(Host.app, "https://app-home.example/film.mp4")
        movie.writeBytes(ByteArray(1024))
        val done = File(movie.path + ".done").apply { writeText("") }
        val root = open()
        Host.click(root, "Downloads")
        // Nothing is kept and this test starts no node, so the status reads not running with zero
        // pin jobs.
        assertTrue(status(root), status(root).startsWith("Seeding: on\nKept titles: 0\nNode: not running · pin jobs: 0\nIdle\nFree space: "))
        // The 1024 bytes round down to 0 MB in the listing.
        assertTrue("${movie.name} · 0 MB" in Host.texts(root))
        Host.click(root, "Delete")
        assertFalse(movie.exists() || done.exists())
        assertTrue("No saved movies" in Host.texts(root))
    }
}
