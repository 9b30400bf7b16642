/*
 * Binds the ChooseDestinationButton row, which shows no data. A debounced tap hands the bound item
 * to the listener stored by bindClickListener.
 */
package com.caltatia.taxikip.ui.base.recyclerview.holder

import android.view.View
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.ui.base.recyclerview.BaseViewHolder
import com.caltatia.taxikip.ui.base.recyclerview.OnItemClickListener
import com.caltatia.taxikip.ui.main.taxi.list.ChooseDestinationButton
import com.caltatia.taxikip.util.ui.DebouncingClickListener

/**
 * The "where to?" button heading the first-step list. A tap passes the button on.
 */
class ChooseDestinationViewHolder(itemView: View) : BaseViewHolder<ChooseDestinationButton>(itemView) {

    private var listener: OnItemClickListener? = null

    /**
     * data is not cast, so whatever IHasId is bound is passed back unchanged.
     */
    override fun bind(data: IHasId) {
        itemView.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                // The listener is read at tap time; while it is null, a tap does nothing.
                listener?.onItemClick(data)
            }
        })
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
