/*
 * Action that runs enableAllSeeding off the main thread, then back on the main thread refreshes
 * the seeding status view and shows a short confirmation toast.
 */
package com.sellavik.client

import android.widget.TextView
import android.widget.Toast

internal class ShowSeedingEnable(
    private val view: TextView,
    private val shell: FlashbackNativeShell,
) : () -> Unit {
    override fun invoke() {
        view.text = "Enabling / re-pinning…"
        Thread {
            IpfsSeedingActions.enableAllSeeding(shell.context)
            shell.main.post {
                FlashbackNativeShell.refreshSeedingStatus(shell, view)
                Toast.makeText(shell.context, "Seeding enabled", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }
}
