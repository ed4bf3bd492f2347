/*
 * Opens the preferred stream URL in a browser once the shared ready flag is set; the flag is read
 * at each call, a false flag makes the call do nothing, and a toast reports when no browser takes
 * the URL.
 */
package com.sellavik.client

import android.widget.Toast
import com.galvario.relayruntime.demo.ExternalMediaIntents
import kotlin.jvm.internal.Ref

internal class OpenBrowserAction(
    private val streamReady: Ref.BooleanRef,
    private val shell: FlashbackNativeShell,
    private val preferred: FlashbackStreamLadder.Option,
) : () -> Unit {
    override fun invoke() {
        if (!streamReady.element) return
        if (!ExternalMediaIntents.openInBrowser(shell.context, preferred.url)) {
            Toast.makeText(shell.context, "No browser found", Toast.LENGTH_SHORT).show()
        }
    }
}
