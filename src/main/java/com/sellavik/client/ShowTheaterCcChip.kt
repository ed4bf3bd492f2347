/*
 * Subtitle chip action: reveals the player controls, then opens the subtitle picker.
 */
package com.sellavik.client

import com.galvario.relayruntime.demo.RelayVideoPlayerView

internal class ShowTheaterCcChip(private val player: RelayVideoPlayerView) : () -> Unit {
    override fun invoke() {
        player.showController()
        player.showSubtitlePicker()
    }
}
