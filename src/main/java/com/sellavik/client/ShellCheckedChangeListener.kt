/*
 * Forwards each checked-state change, together with the box, store, key, project and shell this
 * listener was built with, to the shell's shared handler.
 */
package com.sellavik.client

import android.widget.CheckBox

class ShellCheckedChangeListener(
    private val box: CheckBox,
    private val store: IpfsOfflineStore,
    private val key: String,
    private val project: FlashbackProject,
    private val shell: FlashbackNativeShell,
) : android.widget.CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: android.widget.CompoundButton, checked: Boolean) {
        FlashbackNativeShell.handleCheckedChange(box, store, key, project, shell, button, checked)
    }
}
