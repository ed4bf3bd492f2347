/*
 * Playback-error handler that advances a stream ladder index shared through a Ref, toasts the new
 * option's label, and returns its URL to retry, or null once no option remains.
 */
package com.sellavik.client

import android.widget.Toast
import com.galvario.relayruntime.demo.PlaybackErrors
import com.galvario.relayruntime.demo.RelayVideoPlayerView
import kotlin.jvm.internal.Ref

internal class ShowTheaterLadderFallback(
    private val ladder: List<FlashbackStreamLadder.Option>,
    private val ladderIndex: Ref.IntRef,
    private val player: RelayVideoPlayerView,
) : (PlaybackErrors.Kind) -> String? {
    /**
     * The error kind is ignored; every error advances the ladder the same way.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") kind: PlaybackErrors.Kind): String? {
        val nextIndex =
            FlashbackStreamLadder.nextIndex(ladder, ladderIndex.element)
        // Returning before the update keeps the index on the last option tried.
        if (nextIndex < 0) return null
        ladderIndex.element = nextIndex
        Toast.makeText(
            player.context,
            "Switching to ${ladder[nextIndex].label}…",
            Toast.LENGTH_SHORT,
        ).show()
        // The local node's gateway when it is ready, else the option's remote URL (as the theater binds).
        return FlashbackStreamLadder.resolveLocalPlayUrl(ladder[nextIndex]) ?: ladder[nextIndex].url
    }
}
