package com.caltatia.taxikip.util.ui

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Reports the adapter position of the view snapHelper would snap to whenever it changes: on every
 * scroll step with behavior NOTIFY_ON_SCROLL, or when scrolling stops with
 * NOTIFY_ON_SCROLL_STATE_IDLE. notifyFirst decides whether the first position found is reported.
 */
class SnapOnScrollListener(
    private val snapHelper: SnapHelper,
    private val behavior: Int,
    private val notifyFirst: Boolean,
    private val listener: OnChangeListener
) : RecyclerView.OnScrollListener() {

    private var snapPosition = RecyclerView.NO_POSITION

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (behavior == NOTIFY_ON_SCROLL) checkSnapPosition(recyclerView)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (behavior == NOTIFY_ON_SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_IDLE) {
            checkSnapPosition(recyclerView)
        }
    }

    private fun checkSnapPosition(recyclerView: RecyclerView) {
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

    companion object {
        const val NOTIFY_ON_SCROLL = 0
        const val NOTIFY_ON_SCROLL_STATE_IDLE = 1
    }
}
