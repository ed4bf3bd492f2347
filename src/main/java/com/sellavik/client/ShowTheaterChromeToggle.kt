/*
 * Shows or hides every chrome view together; hidden views use GONE, so they release their layout
 * space.
 */
package com.sellavik.client

import android.view.View

internal class ShowTheaterChromeToggle(
    private val chromeViews: ArrayList<View>,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        for (v in chromeViews) v.visibility = visibility
    }
}
