/*
 * Hands the stream to an external app once the shared ready flag is set, showing a toast when no
 * app accepts the URL.
 */
package com.sellavik.client

import android.widget.Toast
import com.galvario.relayruntime.demo.ExternalMediaIntents
import com.galvario.relayruntime.demo.PlaybackErrors
import kotlin.jvm.internal.Ref

internal class OpenExternalAction(
    private val streamReady: Ref.BooleanRef,
    private val keepCid: String,
    private val preferred: FlashbackStreamLadder.Option,
    private val shell: FlashbackNativeShell,
) : () -> Unit {
    override fun invoke() {
        if (!streamReady.element) return
        // Prefers the IPFS gateway URL for keepCid when that CID is non-empty and the session is
        // ready; otherwise the preferred option's URL is used.
        val url =
            if (keepCid.isNotEmpty() && IpfsSession.isReady()) {
                IpfsSession.gatewayUrl(keepCid)
            } else {
                preferred.url
            }
        if (!ExternalMediaIntents.open(shell.context, url)) {
            Toast.makeText(shell.context, PlaybackErrors.shortNoHandlerToast(), Toast.LENGTH_SHORT).show()
        }
    }
}
