/*
 * Binds one Address row: the icon comes from useType and, for saved addresses, from type; the
 * title comes from a fixed string, the comment, the label or the street and house; the city goes
 * in the subtitle. bindClickListener only stores the listener, and the tap handler reads it when
 * the row is tapped. So the listener may be set before or after bind and still be used.
 */
package com.caltatia.taxikip.ui.base.recyclerview.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.ui.base.recyclerview.BaseViewHolder
import com.caltatia.taxikip.ui.base.recyclerview.OnItemClickListener
import com.caltatia.taxikip.util.ui.DebouncingClickListener
import com.caltatia.taxikip.util.ui.getDrawableCompat
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show

/**
 * An address row of the first-step list: "CURRENT" and "SELECT_ON_THE_MAP" show a fixed text,
 * saved addresses their comment or label with the city, history entries their label with the city.
 */
class AddressFirstStepViewHolder(itemView: View) : BaseViewHolder<Address>(itemView) {

    private var listener: OnItemClickListener? = null

    override fun bind(data: IHasId) {
        val address = data as Address
        val context = itemView.context
        // CURRENT and SELECT_ON_THE_MAP rows stand for a place still to be found, so they get no
        // city subtitle.
        val isFixed = address.useType == "CURRENT" || address.useType == "SELECT_ON_THE_MAP"

        val icon = when (address.useType) {
            "CURRENT", "SELECT_ON_THE_MAP" -> R.drawable.address_on_map
            "SAVED" -> when (address.type) {
                "home" -> R.drawable.address_home
                "work" -> R.drawable.address_work
                else -> R.drawable.address_other
            }
            else -> R.drawable.clock
        }
        itemView.findViewById<ImageView>(R.id.iv_address_icon).setImageDrawable(context.getDrawableCompat(icon))

        itemView.findViewById<TextView>(R.id.tv_address_title).text = when {
            address.useType == "CURRENT" -> context.getString(R.string.current_location)
            address.useType == "SELECT_ON_THE_MAP" -> context.getString(R.string.select_on_map)
            // A saved address with an empty comment falls through to its label, then to street and
            // house; e.g. empty label, street "Lenina", house "5" gives "Lenina, 5".
            address.useType == "SAVED" && address.comment.isNotEmpty() -> address.comment
            address.label.isNotEmpty() -> address.label
            else -> "${address.street}, ${address.house}"
        }

        val subtitle = itemView.findViewById<TextView>(R.id.tv_address_subtitle)
        // Hides the subtitle for fixed rows and for addresses with an empty city.
        if (isFixed || address.city.isEmpty()) {
            subtitle.hide()
        } else {
            subtitle.text = address.city
            // show() is needed because this recycled holder may have hidden the subtitle for an
            // earlier item.
            subtitle.show()
        }

        // A new handler is set on every bind, so a tap reports the address bound last and not one
        // from an earlier recycle.
        itemView.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                listener?.onItemClick(address)
            }
        })
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
