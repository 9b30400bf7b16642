package com.caltatia.taxikip.ui.view.recyclerview.touch

/**
 * A row told when a drag picks it up (onItemSelected) and puts it down (onItemClear).
 */
interface ItemTouchHelperViewHolder {
    fun onItemSelected()

    fun onItemClear()
}
