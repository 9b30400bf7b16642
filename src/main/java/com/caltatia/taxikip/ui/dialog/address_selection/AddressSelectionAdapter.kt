/*
 * Binds a list of addresses into RecyclerView rows and applies an item-touch helper's reorder and
 * removal callbacks to its own copy of that list. In edit mode each row shows a delete icon, and a
 * move handle for non-"FAKE" entries when more than one address exists; pressing the handle asks
 * the listener to start a drag. During the drag, onItemMove rewrites the list one step at a time,
 * isAllowChangeBetweenPositions keeps "FAKE" entries out of swaps, and onItemDropped hands the
 * listener a snapshot of the final order. Removing an entry through the delete icon is left to the
 * listener.
 */
package com.caltatia.taxikip.ui.dialog.address_selection

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.ui.view.recyclerview.touch.ItemTouchHelperAdapter
import com.caltatia.taxikip.ui.view.recyclerview.touch.ItemTouchHelperViewHolder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.item_address.view.*

class AddressSelectionAdapter : RecyclerView.Adapter<AddressSelectionAdapter.AddressViewHolder>,
    ItemTouchHelperAdapter {
    private var listener: OnUpdateListener? = null
    // Edit-mode flag; when false, rows show neither the delete icon nor the move handle.
    private var isEditSupposed: Boolean = false

    // Leaves the list empty, with no listener and edit mode off, so rows appear only after
    // setItems is called.
    constructor()

    constructor(addressList: List<Address>, isEditSession: Boolean, listener: OnUpdateListener) {
        this.isEditSupposed = isEditSession
        this.addressList = addressList.toMutableList()
        this.listener = listener
    }

    // Property initializers run before secondary-constructor bodies, so the copy assigned in the
    // constructor replaces this empty list.
    private var addressList = mutableListOf<Address>()

    fun setItems(addressList: List<Address>) {
        this.addressList = addressList.toMutableList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder =
        AddressViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_address, parent, false))

    override fun onBindViewHolder(holder: AddressViewHolder, position: Int) {
        holder.bind(addressList[position])
    }

    override fun getItemCount(): Int = addressList.size

    interface OnUpdateListener {
        fun onDragStarted(holder: RecyclerView.ViewHolder) {}

        fun onDragFinished(addressList: ArrayList<Address>) {}

        fun onAddressDeleted(address: Address)
    }

    inner class AddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ItemTouchHelperViewHolder {
        fun bind(address: Address) {
            // A row with an empty label falls back to street and house, for example "Main St, 5".
            itemView.tv_label.text = if (address.label.isEmpty()) "${address.street}, ${address.house}" else address.label

            itemView.iv_delete.visibility = if (isEditSupposed) View.VISIBLE else View.GONE
            // The handle is also hidden when only one address exists, since there is nothing to
            // reorder.
            itemView.iv_move.visibility = if (isEditSupposed && address.useType != "FAKE" && addressList.size > 1)
                View.VISIBLE else View.GONE

            // fake points cannot be dragged
            itemView.iv_move.setOnTouchListener(if (address.useType != "FAKE") touchListener else null)
            itemView.iv_delete.setOnClickListener { listener?.onAddressDeleted(address) }
            itemView.tv_position.text = "${position + 1}"
        }

        private val touchListener = View.OnTouchListener { _, event ->
            if (event != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
                listener?.onDragStarted(this)
            }
            // Returning false leaves the touch unconsumed, so the view still receives the event.
            false
        }

        override fun onItemSelected() {
        }

        override fun onItemClear() {
        }
    }

    override fun onItemDropped() {
        // Passes a new ArrayList, so later edits to the adapter's list do not change what the
        // listener received.
        listener?.onDragFinished(ArrayList(addressList))
    }

    override fun onItemDismiss(position: Int) {
        try {
            // A swipe never removes the last remaining address.
            if (addressList.size > 1) {
                addressList.removeAt(position)
                notifyItemRemoved(position)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        try {
            // Removing and then inserting shifts the neighbours: moving index 0 to 2 in [A, B, C]
            // gives [B, C, A].
            val item = addressList.removeAt(fromPosition)
            addressList.add(toPosition, item)
            notifyItemMoved(fromPosition, toPosition)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    // Blocks a move when either end is a "FAKE" entry, matching the hidden handle on those rows.
    override fun isAllowChangeBetweenPositions(viewType: Int, start: Int, end: Int): Boolean =
        addressList[start].useType != "FAKE" && addressList[end].useType != "FAKE"
}
