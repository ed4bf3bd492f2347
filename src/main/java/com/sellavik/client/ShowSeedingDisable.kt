/*
 * Action that runs disableAllSeeding off the main thread, then back on the main thread refreshes
 * the seeding status view and shows a short confirmation toast.
 */
package com.sellavik.client

import android.widget.TextView
import android.widget.Toast

internal class ShowSeedingDisable(
    private val view: TextView,
    private val shell: FlashbackNativeShell,
) : () -> Unit {
    override fun invoke() {
        view.text = "Disabling seeding…"
        Thread {
            IpfsSeedingActions.disableAllSeeding(shell.context)
            shell.main.post {
                FlashbackNativeShell.refreshSeedingStatus(shell, view)
                Toast.makeText(shell.context, "Seeding disabled", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }
}
