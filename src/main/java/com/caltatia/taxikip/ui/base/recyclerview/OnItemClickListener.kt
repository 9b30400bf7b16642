/*
 * Receives the item behind a tapped row; row holders call onItemClick.
 */
package com.caltatia.taxikip.ui.base.recyclerview

import com.caltatia.taxikip.data.model.base.IHasId

interface OnItemClickListener {
    fun onItemClick(item: IHasId)
}
