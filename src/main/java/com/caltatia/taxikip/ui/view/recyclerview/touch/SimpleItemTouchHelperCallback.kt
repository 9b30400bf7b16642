/*
 * Reports each step of a drag to the adapter. As the dragged row passes another, onMove asks
 * isAllowChangeBetweenPositions and then calls onItemMove. When the drag ends, clearView tells the
 * row and then the adapter.
 */
package com.caltatia.taxikip.ui.view.recyclerview.touch

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Moves rows up and down for the adapter. Drags start only through ItemTouchHelper.startDrag
 * (long press does nothing) and rows are not swiped away.
 */
class SimpleItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled() = false

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        // A row without an adapter position, or a move the adapter refuses, changes nothing.
        // Returning false leaves the dragged row in place.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION ||
            !adapter.isAllowChangeBetweenPositions(viewHolder.itemViewType, from, to)) return false
        adapter.onItemMove(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemDismiss(viewHolder.bindingAdapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Only the pick-up notifies the row here. The end of the drag arrives as IDLE and is
        // handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            (viewHolder as? ItemTouchHelperViewHolder)?.onItemSelected()
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? ItemTouchHelperViewHolder)?.onItemClear()
        // Called once per finished drag, after the row has been reset.
        adapter.onItemDropped()
    }
}
