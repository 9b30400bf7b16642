package com.caltatia.taxikip.ui.main.taxi.list.diff

import androidx.recyclerview.widget.DiffUtil
import com.caltatia.taxikip.data.model.tariff.Tariff

/**
 * Tariffs are the same item when their ids match and look the same when selection, prices and
 * type (a placeholder or a real tariff) match.
 */
class TariffDiffCallback(private val oldList: List<Tariff>, private val newList: List<Tariff>) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].tariffId == newList[newItemPosition].tariffId

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return old.isSelected == new.isSelected && old.predvPrice == new.predvPrice &&
            old.summaryCostNoDiscount == new.summaryCostNoDiscount && old.tariffType == new.tariffType
    }
}
