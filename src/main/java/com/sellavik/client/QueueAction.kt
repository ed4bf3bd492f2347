/*
 * Opens the theater for the project at ladder index idx once the shared ready flag is set; while
 * the flag is false it only shows a toast.
 */
package com.sellavik.client

import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class QueueAction(
    private val streamReady: Ref.BooleanRef,
    private val shell: FlashbackNativeShell,
    private val project: FlashbackProject,
    private val ladder: List<FlashbackStreamLadder.Option>,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        if (!streamReady.element) {
            Toast.makeText(shell.context, "Not ready to stream on this server yet.", Toast.LENGTH_SHORT).show()
            return
        }
        shell.showTheater(project, ladder, idx)
    }
}
