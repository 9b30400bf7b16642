/*
 * Shows autocomplete suggestions as rows whose icon, layout and text depend on the address's
 * useType, and reports a tapped row to the listener. setItems swaps in a new list and redraws
 * every row. bind then picks an icon, chooses between a two-line layout and a single big label,
 * and fills the visible views. The select-on-map and current-location entries show fixed string
 * resources instead of address data. With the no-argument constructor the listener stays null, so
 * taps do nothing until it is assigned.
 */
package com.caltatia.taxikip.ui.dialog.autocomplete.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.util.ui.DebouncingClickListener
import com.caltatia.taxikip.util.ui.getDrawableCompat
import kotlinx.android.synthetic.main.item_address_autocomplete.view.*

class AutocompleteAddressAdapter() : RecyclerView.Adapter<AutocompleteAddressAdapter.AutocompleteViewHolder>() {

    // Sets the listener at once, whereas the primary constructor leaves it null.
    constructor(listener: AddressSelectedListener) : this() {
        this.listener = listener
    }

    private var addressList: List<Address> = emptyList()

    fun setItems(addressList: List<Address>) {
        this.addressList = addressList
        notifyDataSetChanged()
    }

    interface AddressSelectedListener {
        fun onAddressSelected(address: Address)
    }

    // Public and nullable so it can be set after construction. Clicks read it at tap time, not at
    // bind time, so a later assignment also reaches rows that are already bound.
    var listener: AddressSelectedListener? = null

    override fun getItemCount(): Int = addressList.size

    override fun onBindViewHolder(holder: AutocompleteViewHolder, position: Int) {
        holder.bind(addressList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutocompleteViewHolder {
        return AutocompleteViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_address_autocomplete, parent, false)
        )
    }

    inner class AutocompleteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(address: Address) {
            // A saved address gets a home, work or generic icon by its type. Autocomplete and
            // current entries share the map icon, and any other useType falls back to the clock
            // icon.
            val startIconRes = when (address.useType) {
                "SELECT_ON_THE_MAP" -> R.drawable.address_on_map
                "SAVED" -> {
                    if (address.type == "home") {
                        R.drawable.address_home
                    } else if (address.type == "work") {
                        R.drawable.address_work
                    } else {
                        R.drawable.address_other
                    }
                }
                "AUTOCOMPLETE" -> R.drawable.address_on_map
                "CURRENT" -> R.drawable.address_on_map
                else -> R.drawable.clock
            }
            itemView.iv_start.setImageDrawable(getDrawableCompat(itemView.context, startIconRes))

            val showSelectOnTheMap = address.useType == "SELECT_ON_THE_MAP"
            // Two-line layout only for real addresses with a city and a label or street
            val showAll =
                !showSelectOnTheMap && address.useType != "CURRENT" && address.city.isNotEmpty()
                        && (address.label.isNotEmpty() || address.street.isNotEmpty())

            // The three visibilities are always set together, so a recycled row never shows both
            // layouts. For example, an AUTOCOMPLETE entry with a city and a street uses the
            // two-line views, while one with an empty city uses the big label.
            itemView.tv_label.visibility = if (showAll) View.VISIBLE else View.GONE
            itemView.tv_street.visibility = if (showAll) View.VISIBLE else View.GONE
            itemView.tv_label_big.visibility = if (showAll) View.GONE else View.VISIBLE


            if (!showSelectOnTheMap && address.useType != "CURRENT") {
                // A saved address with a comment shows the comment as its label and the city
                // beneath it, or the comment alone in the big label when the row has one line.
                if (address.useType == "SAVED" && address.comment.isNotEmpty())
                    // also puts the comment into the big label too, so the text is right whichever
                    // layout showAll picked.
                    itemView.tv_label.text = address.comment.also {
                        itemView.tv_street.text = address.city
                        itemView.tv_label_big.text = it
                    }
                else {
                    itemView.tv_label_big.text = address.label
                    // When the label and street are both empty, showAll is false and the two-line
                    // views stay hidden, so any old text they keep from a recycled row is not
                    // seen.
                    if (address.label.isNotEmpty() || address.street.isNotEmpty()) {
                        itemView.tv_label.text = address.label
                        itemView.tv_street.text = address.city
                    }
                }
            } else {
                // The fixed entries ignore the address fields and fill only the big label, which
                // showAll always leaves visible for them.
                itemView.tv_label_big.text = itemView.context.getString(
                    if (showSelectOnTheMap) R.string.select_on_map else R.string.current_location
                )
            }

            itemView.setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    listener?.onAddressSelected(address)
                }
            })
        }
    }
}
