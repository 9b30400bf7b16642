package com.caltatia.taxikip.ui.view.recyclerview.touch

/**
 * An adapter whose rows SimpleItemTouchHelperCallback can move and dismiss.
 */
interface ItemTouchHelperAdapter {
    /**
     * Called once a drag ends.
     */
    fun onItemDropped()

    fun onItemDismiss(position: Int)

    fun onItemMove(fromPosition: Int, toPosition: Int)

    /**
     * Whether a row of viewType may move from start to end.
     */
    fun isAllowChangeBetweenPositions(viewType: Int, start: Int, end: Int): Boolean
}
