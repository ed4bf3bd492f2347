/*
 * Button action that starts the IPFS node on a worker thread, waiting up to 120 seconds, then
 * posts node details or the last error to the TextView on the main thread.
 */
package com.sellavik.client

import android.widget.TextView

/** Start Kubo (background) and refresh lab status when ready. */
internal class ShowPlaybackLabIpfsStart(
    private val view: TextView,
    private val shell: FlashbackNativeShell,
) : () -> Unit {
    override fun invoke() {
        view.text = "Starting Kubo…"
        Thread {
            val ok = IpfsSession.ensureStartedAndReady(shell.context, 120_000L)
            IpfsSession.refreshPeersAsync()
            // Pauses 800 ms after requesting a peer refresh so the count shown below can reflect
            // it.
            Thread.sleep(800)
            shell.main.post {
                view.text = if (ok) {
                    "Mode: ${IpfsSession.abiLabel()}\n" +
                        "Ready: true  peers: ${IpfsSession.peerCount()}\n" +
                        "Node: ${IpfsSession.nodeId()}\n" +
                        "Gateway: ${IpfsSession.gatewayBaseUrl()}"
                } else {
                    "IPFS failed: ${IpfsSession.lastError()}"
                }
            }
        }.start()
    }
}
