package com.caltatia.taxikip.ui.view.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.util.ui.getDrawableCompat

/**
 * Draws a divider below each row of a vertical list except the last one. showFirst adds one above
 * the first row and showLast one below the last; divider defaults to R.drawable.divider,
 * startInset (px) to 0; with reserveSpace the rows are moved apart by the divider's height,
 * otherwise it is drawn over their bottom edge.
 */
class DividerItemDecorator(
    context: Context,
    private val showFirst: Boolean,
    private val showLast: Boolean,
    divider: Drawable?,
    startInset: Int?,
    private val reserveSpace: Boolean
) : RecyclerView.ItemDecoration() {

    private val divider: Drawable? = divider ?: context.getDrawableCompat(R.drawable.divider)
    private val startInset = startInset ?: 0

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!reserveSpace) return
        val height = divider?.intrinsicHeight ?: return
        val position = parent.getChildAdapterPosition(view)
        if (position == 0 && showFirst) outRect.top = height
        if (position != state.itemCount - 1 || showLast) outRect.bottom = height
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val left = parent.paddingLeft + startInset
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            if (position == 0 && showFirst) {
                divider.setBounds(left, child.top - divider.intrinsicHeight, right, child.top)
                divider.draw(canvas)
            }
            if (position != state.itemCount - 1 || showLast) {
                val top = if (reserveSpace) child.bottom else child.bottom - divider.intrinsicHeight
                divider.setBounds(left, top, right, top + divider.intrinsicHeight)
                divider.draw(canvas)
            }
        }
    }
}
