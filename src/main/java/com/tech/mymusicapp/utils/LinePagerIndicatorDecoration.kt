/*
 * Reserves a strip below each item of a RecyclerView and draws over it a centred row of short
 * lines, one per adapter item. The line at the first visible position is opaque white and the
 * others are translucent white. With a layout manager that is not linear, no line is highlighted.
 * All sizes are dp values multiplied by the system display density.
 */
package com.tech.mymusicapp.utils

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws one short line per item under a horizontal list, the line of the first visible item
 * highlighted, like a pager's dots.
 */
class LinePagerIndicatorDecoration : RecyclerView.ItemDecoration() {

    private val density = Resources.getSystem().displayMetrics.density
    private val indicatorHeight = (16 * density).toInt()
    private val itemLength = 16 * density
    private val itemPadding = 4 * density
    private val paint = Paint().apply {
        strokeWidth = 2 * density
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val itemCount = parent.adapter?.itemCount ?: return
        // The lines are centred horizontally, in the space getItemOffsets keeps under the items.
        val totalLength = itemLength * itemCount + itemPadding * (itemCount - 1).coerceAtLeast(0)
        val startX = (parent.width - totalLength) / 2f
        // The line runs through the middle of the strip that getItemOffsets reserves at the
        // bottom.
        val y = parent.height - indicatorHeight / 2f
        val active = (parent.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
            ?: RecyclerView.NO_POSITION

        for (i in 0 until itemCount) {
            paint.color = if (i == active) Color.WHITE else Color.argb(0x66, 0xff, 0xff, 0xff)
            val x = startX + i * (itemLength + itemPadding)
            c.drawLine(x, y, x + itemLength, y, paint)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Every item gets the same bottom inset, so in a horizontal list the strip runs under all
        // items at one height.
        outRect.bottom = indicatorHeight
    }
}
