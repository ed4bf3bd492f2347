/*
 * Returns half the row's measured width, or 0 until layout gives the row a positive width.
 */
package com.sellavik.client

import android.widget.LinearLayout

internal class RowHalfWidth(private val row: LinearLayout) : () -> Int {
    override fun invoke(): Int = row.width.let { if (it > 0) it / 2 else 0 }
}
