/*
 * Save chip action that hands off to the player's offline-save prompt.
 */
package com.sellavik.client

import com.galvario.relayruntime.demo.RelayVideoPlayerView

internal class ShowTheaterSaveChip(private val player: RelayVideoPlayerView) : () -> Unit {
    override fun invoke() {
        player.promptSaveOffline()
    }
}
