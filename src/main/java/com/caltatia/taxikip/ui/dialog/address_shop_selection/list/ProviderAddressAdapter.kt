/*
 * Shows provider addresses as rows, each paired with a selected flag, and each row has a label, an
 * optional second address line, working hours and a check icon. The caller supplies the pairs
 * through the constructor or setItems. Each bind uses the address for the text and the flag for
 * the icon. Working-hours text and click handling go to the listener, so the adapter holds no
 * formatting or selection logic of its own.
 */
package com.caltatia.taxikip.ui.dialog.address_shop_selection.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.util.ui.DebouncingClickListener
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show
import kotlinx.android.synthetic.main.item_provider_address_delivery.view.*

class ProviderAddressAdapter(
    var addressList: List<Pair<ProviderAddress, Boolean>>,
    var listener: OnAddressUpdatedListener
) : RecyclerView.Adapter<ProviderAddressAdapter.ProviderAddressViewHolder>() {

    // Replaces the whole list and redraws every row with no item-level diffing, so any change,
    // even one toggled flag, rebinds all visible rows.
    fun setItems(addressList: List<Pair<ProviderAddress, Boolean>>) {
        this.addressList = addressList
        notifyDataSetChanged()

    }

    override fun getItemCount(): Int = addressList.size

    override fun onBindViewHolder(holder: ProviderAddressViewHolder, position: Int) {
        holder.bind(addressList[position].first)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderAddressViewHolder {
        return ProviderAddressViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_provider_address_delivery, parent, false)
        )
    }

    interface OnAddressUpdatedListener {
        fun workingHours(address: ProviderAddress): String
        fun onAddressClick(address: ProviderAddress?)
    }

    inner class ProviderAddressViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(address: ProviderAddress) {
            // The flag is read from the adapter's current list at the holder's binding position,
            // not passed in with the address.
            itemView.iv_selected.visibility =
                if (addressList[bindingAdapterPosition].second) View.VISIBLE else View.GONE
            if (address.label.isNotEmpty()) {
                itemView.tv_label.text = address.label
                // A label equal to the street would repeat itself, so the second line is hidden
                // and the row shows only the label.
                if (address.label == address.street) {
                    itemView.tv_address.hide()
                } else {
                    when {
                        address.street.isEmpty() -> {
                            itemView.tv_address.text = address.city
                            itemView.tv_address.show()
                        }
                        else -> {
                            // Label Office, street Lenin and house 5 give a second line of Lenin,
                            // 5. With no house the line is just Lenin.
                            val text = if (address.house.isNotEmpty()) {
                                address.street + ", " + address.house
                            } else {
                                address.street
                            }
                            itemView.tv_address.text = text
                            itemView.tv_address.show()
                        }
                    }
                }
            } else {
                // Without a label, the street and house move up into the label and the second line
                // is hidden, so an empty street and house leave a blank label.
                itemView.tv_label.text = address.street + if (address.house.isNotEmpty()) ", " + address.house else ""
                itemView.tv_address.hide()
            }
            itemView.tv_period.text = listener.workingHours(address)

            // The click listener is set again on every bind and replaces the previous one, so a
            // recycled row reports the address it was last bound to.
            itemView.setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    listener.onAddressClick(address)
                }
            })
        }
    }
}
