package com.caltatia.taxikip.util.ui

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Reports the adapter position of the view snapHelper would snap to whenever it changes during a
 * scroll (behavior 0, the only one the app asks for). notifyFirst decides whether the first
 * position found is reported.
 */
class SnapOnScrollListener(
    private val snapHelper: SnapHelper,
    @Suppress("UNUSED_PARAMETER") behavior: Int,
    private val notifyFirst: Boolean,
    private val listener: OnChangeListener
) : RecyclerView.OnScrollListener() {

    private var snapPosition = RecyclerView.NO_POSITION

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager ?: return
        val view = snapHelper.findSnapView(layoutManager) ?: return
        val position = layoutManager.getPosition(view)
        if (position == snapPosition) return
        val isFirst = snapPosition == RecyclerView.NO_POSITION
        snapPosition = position
        if (!isFirst || notifyFirst) listener.onSnapped(position)
    }

    interface OnChangeListener {
        fun onSnapped(position: Int)
    }
}
