/*
 * Binds a News row: title and date as text, and the picture loaded with GlideApp when image is not
 * empty. A debounced tap passes the news to the listener that bindClickListener stored.
 */
package com.caltatia.taxikip.ui.base.recyclerview.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.News
import com.caltatia.taxikip.ui.base.recyclerview.BaseViewHolder
import com.caltatia.taxikip.ui.base.recyclerview.OnItemClickListener
import com.caltatia.taxikip.util.GlideApp
import com.caltatia.taxikip.util.ui.DebouncingClickListener
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show

/**
 * A news row: picture (hidden when the news has none), title and date. A tap passes the news on.
 */
class NewsViewHolder(itemView: View) : BaseViewHolder<News>(itemView) {

    private var listener: OnItemClickListener? = null

    override fun bind(data: IHasId) {
        val news = data as News

        itemView.findViewById<TextView>(R.id.tv_news_title).text = news.title
        itemView.findViewById<TextView>(R.id.tv_news_date).text = news.date

        val image = itemView.findViewById<ImageView>(R.id.iv_news_image)
        // An empty image hides the view.
        if (news.image.isEmpty()) {
            image.hide()
        } else {
            // show() undoes a hide left on this recycled holder by an earlier item without a
            // picture.
            image.show()
            // The placeholder stays in the view until Glide has loaded news.image.
            GlideApp.with(itemView.context)
                .load(news.image)
                .placeholder(R.drawable.placeholder)
                .into(image)
        }

        // Replaced on each bind, so the tap reports the news bound last.
        itemView.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                listener?.onItemClick(news)
            }
        })
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
