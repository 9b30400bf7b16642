/*
 * Binds a CategoryTitle row by writing its name into tv_category_title; nothing else is shown, and
 * taps reach no listener.
 */
package com.caltatia.taxikip.ui.base.recyclerview.holder

import android.view.View
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.CategoryTitle
import com.caltatia.taxikip.ui.base.recyclerview.BaseViewHolder
import com.caltatia.taxikip.ui.base.recyclerview.OnItemClickListener

/**
 * The heading of a section in the catalog. It takes no clicks.
 */
class CategoryTitleViewHolder(itemView: View) : BaseViewHolder<CategoryTitle>(itemView) {

    /**
     * Throws ClassCastException if any other IHasId is bound to this holder.
     */
    override fun bind(data: IHasId) {
        itemView.findViewById<TextView>(R.id.tv_category_title).text = (data as CategoryTitle).name
    }

    /**
     * The listener is dropped, so a tap on a heading reaches no one.
     */
    override fun bindClickListener(listener: OnItemClickListener?) {}
}
