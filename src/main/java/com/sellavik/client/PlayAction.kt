/*
 * Opens the theater for the project at the preferred ladder index, but only once the shared ready
 * flag is set; before that it shows a toast and returns.
 */
package com.sellavik.client

import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class PlayAction(
    private val streamReady: Ref.BooleanRef,
    private val shell: FlashbackNativeShell,
    private val project: FlashbackProject,
    private val ladder: List<FlashbackStreamLadder.Option>,
    private val preferredIdx: Int,
) : () -> Unit {
    override fun invoke() {
        if (!streamReady.element) {
            Toast.makeText(shell.context, "Not ready to stream on this server yet.", Toast.LENGTH_SHORT).show()
            return
        }
        shell.showTheater(project, ladder, preferredIdx)
    }
}
