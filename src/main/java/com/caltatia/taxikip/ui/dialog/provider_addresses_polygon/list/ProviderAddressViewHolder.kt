/*
 * Binds one provider address row: a check mark for the selected address, a label line, an optional
 * second address line, a working-hours line and a click handler. Both the hours text and clicks go
 * through the listener set by bindClickListener; clicks read it when tapped, but the hours are
 * read only during bind.
 */
package com.caltatia.taxikip.ui.dialog.provider_addresses_polygon.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.ui.base.recyclerview.BaseViewHolder
import com.caltatia.taxikip.ui.base.recyclerview.OnItemClickListener
import com.caltatia.taxikip.util.ui.DebouncingClickListener
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show

class ProviderAddressViewHolder(itemView: View) :
    BaseViewHolder<ProviderAddress>(itemView) {

    private var listener: ProviderAddressListener? = null

    override fun bind(data: IHasId) {
        val address = data as ProviderAddress

        itemView.findViewById<ImageView>(R.id.iv_selected)
            .visibility = if (address.isChecked) View.VISIBLE else View.GONE

        if (address.label.isNotEmpty()) {
            itemView.findViewById<TextView>(R.id.tv_label)
                .text = address.label

            // Hides the second line when it would only repeat the label.
            if (address.label == address.street) {
                itemView.findViewById<TextView>(R.id.tv_address)
                    .hide()
            } else if (address.street.isEmpty()) {
                itemView.findViewById<TextView>(R.id.tv_address)
                    .text = address.city
                itemView.findViewById<TextView>(R.id.tv_address)
                    .show()
            } else {
                // Example: label Home, street Main, house 5 gives Home over Main, 5; with an empty
                // house the second line is just Main.
                val text = if (address.house.isEmpty()) {
                    address.street
                } else {
                    "${address.street}, ${address.house}"
                }

                itemView.findViewById<TextView>(R.id.tv_address)
                    .text = text
                itemView.findViewById<TextView>(R.id.tv_address)
                    .show()
            }
        } else {
            itemView.findViewById<TextView>(R.id.tv_label)
                .text = "${address.street}, ${address.house}"
            itemView.findViewById<TextView>(R.id.tv_address)
                .hide()
        }

        // Without a listener the hours line is set to an empty string.
        itemView.findViewById<TextView>(R.id.tv_period)
            .text = listener?.workingHours(address) ?: ""

        // A new handler replaces the old one on each bind, so a recycled row reports its current
        // address.
        itemView.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                listener?.onItemClick(address)
            }
        })
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // Any listener that is not a ProviderAddressListener leaves the field null, so rows get no
        // hours and clicks are ignored.
        this.listener = listener as? ProviderAddressListener
    }

    interface ProviderAddressListener : OnItemClickListener {
        fun workingHours(address: ProviderAddress): String
    }
}
