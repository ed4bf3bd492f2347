/*
 * Spinner adapter that shows each string as a single-line, cream-colored TextView ending in an
 * ellipsis when too long. Closed and dropdown rows share one styling routine and differ only in
 * text size and background.
 */
package com.sellavik.client

import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView

class CreamSpinnerAdapter(
    list: MutableList<String>,
    private val shell: FlashbackNativeShell,
    context: android.content.Context,
) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list) {
    private fun styleRow(view: View?, dropdown: Boolean): View {
        // A recycled view that is not a TextView is dropped and a new padded TextView is built; a
        // recycled TextView keeps the padding it already has.
        return (view as? TextView ?: TextView(context).apply {
            setPadding(shell.dp(12), shell.dp(10), shell.dp(12), shell.dp(10))
        }).apply {
            textSize = if (dropdown) 16f else 15f
            setTextColor(shell.cream)
            setBackgroundColor(if (dropdown) shell.drawerBg else android.graphics.Color.TRANSPARENT)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup): View =
        styleRow(convertView, dropdown = false).also { (it as TextView).text = getItem(position) }

    override fun getDropDownView(position: Int, convertView: View?, parent: android.view.ViewGroup): View =
        styleRow(convertView, dropdown = true).also { (it as TextView).text = getItem(position) }
}
