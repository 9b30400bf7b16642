package com.caltatia.taxikip.ui.base.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.data.model.base.IHasId

/**
 * A row of BaseItemsAdapter showing items of type T. The adapter calls bindClickListener before
 * bind, so bind can already use the listener.
 */
abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(data: IHasId)

    abstract fun bindClickListener(listener: OnItemClickListener?)
}
