package com.caltatia.taxikip.ui.base.recyclerview

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.order.OrderChatItem
import com.caltatia.taxikip.data.model.shop.CategoryTitle
import com.caltatia.taxikip.data.model.shop.News
import com.caltatia.taxikip.data.model.shop.Product
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.ui.base.recyclerview.holder.AddressFirstStepViewHolder
import com.caltatia.taxikip.ui.base.recyclerview.holder.CategoryTitleViewHolder
import com.caltatia.taxikip.ui.base.recyclerview.holder.ChooseDestinationViewHolder
import com.caltatia.taxikip.ui.base.recyclerview.holder.NewsViewHolder
import com.caltatia.taxikip.ui.dialog.chat.list.ChatLayoutViewHolder
import com.caltatia.taxikip.ui.dialog.provider_addresses_polygon.list.ProviderAddressViewHolder
import com.caltatia.taxikip.ui.main.provider.list.holder.ProviderCatalogProductViewHolder
import com.caltatia.taxikip.ui.main.taxi.list.ChooseDestinationButton

/**
 * One adapter for every list of IHasId items; each item class has its own row (see rowOf).
 * The list is copied, so later changes to the caller's list show only after setItem or
 * submitList, or a notify call for changes to the items themselves.
 */
class BaseItemsAdapter(
    items: List<IHasId>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<BaseViewHolder<*>>() {

    constructor(listener: OnItemClickListener) : this(emptyList(), listener)

    private var items: List<IHasId> = items.toList()

    /**
     * View type → row, filled by getItemViewType, which RecyclerView calls before creating a holder.
     */
    private val rows = SparseArray<Row>()

    private class Row(val viewType: Int, @LayoutRes val layout: Int, val holder: (View) -> BaseViewHolder<*>)

    /**
     * The one place where an item class gets its view type, layout and holder. CatalogFragment
     * sizes and spaces rows by view type: 103 is a grid cell, 105 a full-width row with side insets.
     */
    private fun rowOf(item: IHasId): Row = when (item) {
        is Product -> Row(103, R.layout.item_product) { ProviderCatalogProductViewHolder(it) }
        is CategoryTitle -> Row(105, R.layout.item_category_title) { CategoryTitleViewHolder(it) }
        is News -> Row(301, R.layout.item_news) { NewsViewHolder(it) }
        is ChooseDestinationButton -> Row(401, R.layout.item_choose_destination) { ChooseDestinationViewHolder(it) }
        is Address -> Row(402, R.layout.item_address_first_step) { AddressFirstStepViewHolder(it) }
        is OrderChatItem -> Row(501, R.layout.item_chat_message) { ChatLayoutViewHolder(it) }
        is ProviderAddress -> Row(601, R.layout.item_provider_address_delivery) { ProviderAddressViewHolder(it) }
        else -> throw IllegalArgumentException("No row for ${item.javaClass.simpleName}")
    }

    fun setItem(items: List<IHasId>) {
        this.items = items.toList()
        notifyDataSetChanged()
    }

    /**
     * Shows the new list, animating only the differences: items match by uniqueId, and a matched
     * item is rebound when its uniqueValue changed.
     */
    fun submitList(items: List<IHasId>) {
        val oldItems = this.items
        val newItems = items.toList()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size

            override fun getNewListSize() = newItems.size

            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                oldItems[oldPosition].uniqueId == newItems[newPosition].uniqueId

            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                oldItems[oldPosition].uniqueValue() == newItems[newPosition].uniqueValue()
        })
        this.items = newItems
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        val row = rowOf(items[position])
        rows.put(row.viewType, row)
        return row.viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        val row = rows[viewType]
        return row.holder(LayoutInflater.from(parent.context).inflate(row.layout, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        holder.bindClickListener(listener)
        holder.bind(items[position])
    }
}
