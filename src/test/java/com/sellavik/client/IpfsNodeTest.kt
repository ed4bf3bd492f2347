/*
 * Drives the IPFS node service through the app's Lab screen and also directly. A started node must
 * report its mode, peer ID and local gateway, and serve the sample that the player then loads from
 * that gateway. The service must also shut down cleanly in three cases: when it is stopped during
 * setup, when its binary is missing, and when the daemon exits with an error. Each test ends in
 * stopNode, which waits until this process has no child processes and the session is not ready, so
 * the next node can take the same fixed ports.
 */
package com.sellavik.client

import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.galvario.relayruntime.demo.PlaybackErrors
import java.io.File
import java.nio.file.Files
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

/** Jobs 8 and 9: the node service (stand-in: stubs/kubo) from the Playback lab, and its failure paths. */
@RunWith(RobolectricTestRunner::class)
class IpfsNodeTest {
    @Before fun setUp() = Host.boot()

    @After fun tearDown() = stopNode()

    @Test
    fun labStartsNodeAndPlaysSampleFromLocalGateway() {
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The library must finish loading before Lab is clicked. idleUntil's result is asserted,
        // so a timeout fails the test instead of passing silently.
        assertTrue(Host.idleUntil { Host.find(root, "All titles") != null })
        Host.click(root, "Lab")
        assertTrue(Host.texts(root).any { it.startsWith("HEVC hardware decode: ") })
        Host.click(root, "Simulate playback error")
        // The shown title is compared with what PlaybackErrors gives for Kind.DECODER, so a
        // wording change there does not break this check.
        assertTrue(PlaybackErrors.messageFor(PlaybackErrors.Kind.DECODER).title in Host.texts(root))

        Host.click(root, "Start IPFS")
        // Starting the node can take a long time, hence the 60-second wait. The Mode line appears
        // only once the node has reported in.
        assertTrue(Host.idleUntil(60_000) { Host.texts(root).any { it.startsWith("Mode: ") } })
        val info = Host.texts(root).first { it.startsWith("Mode: ") }
        // The info text must name the daemon kind, carry a peer ID starting with 12D3, and end
        // with the gateway line. The message argument prints the whole text on failure.
        assertTrue(info, info.contains("/ kubo\n") && Regex("Node: 12D3\\w+").containsMatchIn(info) &&
            info.endsWith("Gateway: http://127.0.0.1:18080"))

        Host.click(root, "Fetch sample over Bitswap")
        val player = playerView(root)!!.player!!
        assertTrue(Host.idleUntil { player.currentMediaItem != null })
        val uri = player.currentMediaItem!!.localConfiguration!!.uri.toString()
        // The URI must point at the node's local gateway with an /ipfs/ path and a CID starting
        // with Qm, so the sample came through the node.
        assertTrue(uri, uri.matches(Regex("http://127\\.0\\.0\\.1:18080/ipfs/Qm\\w+")))
        // Loaded from the node's gateway: the player gets to READY (or ENDED: the sample lasts 2 s).
        assertTrue(Host.idleUntil { player.playbackState >= Player.STATE_READY })
    }

    @Test
    fun nodeFailsWithoutBinaryOrWhenDaemonExitsOrIsStoppedEarly() {
        // Stopped while init and config run: no daemon is left behind.
        IpfsNodeService.start(Host.app)
        // Running services lets the queued start begin, so the stop below reaches a service that
        // is already starting.
        Host.runServices()
        IpfsNodeService.stop(Host.app)
        assertTrue(Host.idleUntil { Thread.getAllStackTraces().keys.none { it.name == "ipfs-daemon" } })
        assertTrue(ProcessHandle.current().children().count() == 0L && !IpfsSession.isReady())

        val dir = Files.createTempDirectory("native").toFile()
        // The directory is empty, so there is no binary, and the session error must say so.
        val noBinary = failure(dir)
        assertTrue(noBinary, noBinary.contains("binary not found"))
        // The script exits 0 for every first argument except daemon, so setup steps succeed. As
        // the daemon it prints one error line and exits 1, and that line must become the session's
        // last error.
        File(dir, "libkubo_daemon.so").apply {
            writeText("#!/bin/sh\n[ \"$1\" = daemon ] || exit 0\necho 'Error: lock held by another daemon'\nexit 1\n")
            setExecutable(true)
        }
        assertEquals("Error: lock held by another daemon", failure(dir))
    }

    /** Runs the service with [dir] as nativeLibraryDir until it stops by itself; the session's error. */
    private fun failure(dir: File): String {
        // Setting nativeLibraryDir before start decides where the service looks for its binary.
        Host.app.applicationInfo.nativeLibraryDir = dir.path
        IpfsNodeService.start(Host.app)
        Host.runServices()
        val service = Host.service(IpfsNodeService::class.java)!!
        // isStoppedBySelf turns true only when the service stops itself, which is how a failed
        // start ends.
        assertTrue(Host.idleUntil(20_000) { shadowOf(service).isStoppedBySelf })
        IpfsNodeService.stop(Host.app)
        Host.runServices()
        assertFalse(IpfsSession.isReady())
        // After a failure the ABI mode reads as unavailable.
        assertEquals(IpfsSession.ABI_MODE_UNAVAILABLE, IpfsSession.abiMode())
        return IpfsSession.lastError()
    }

    /**
     * Searches the tree depth first and returns the first PlayerView, or null if there is none.
     */
    private fun playerView(v: View): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }

    companion object {
        /** Stops the node service and waits for the daemon to exit: one node, fixed ports. */
        fun stopNode() {
            IpfsNodeService.stop(Host.app)
            assertTrue(Host.idleUntil { ProcessHandle.current().children().count() == 0L && !IpfsSession.isReady() })
        }
    }
}
