/*
 * Plays a sample's IPFS content: the blocking session start runs on a worker thread, and every
 * view update is posted back to the UI through shell.main.
 */
package com.sellavik.client

import android.widget.TextView
import android.widget.Toast

internal class BitswapFetchAction(
    private val sample: FlashbackProject,
    private val shell: FlashbackNativeShell,
    private val ipfsInfo: TextView,
    private val player: com.galvario.relayruntime.demo.RelayVideoPlayerView,
) : () -> Unit {
    override fun invoke() {
        val cid = sample.ipfsCid.trim()
        // A blank or whitespace-only CID stops here with a toast, before any thread is started.
        if (cid.isEmpty()) {
            Toast.makeText(shell.context, "Sample has no CID", Toast.LENGTH_SHORT).show()
            return
        }
        ipfsInfo.text = "Fetching $cid via Bitswap…"
        Thread {
            // Waits up to 120,000 ms (two minutes) for the session to be ready; on failure the
            // session's last error is shown instead of playing.
            val started = IpfsSession.ensureStartedAndReady(shell.context, 120_000L)
            if (!started) {
                shell.main.post { ipfsInfo.text = "IPFS failed: ${IpfsSession.lastError()}" }
                return@Thread
            }
            IpfsSession.ensureFetching(cid)
            val url = IpfsSession.gatewayUrl(cid)
            shell.main.post {
                ipfsInfo.text = "Playing $url"
                player.bindSrc(url, true)
            }
        }.start()
    }
}
