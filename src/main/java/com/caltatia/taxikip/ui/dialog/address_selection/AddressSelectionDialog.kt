/*
 * Shows the trip's addresses in a bottom sheet backed by AddressSelectionAdapter and reports the
 * final list to OnAddressUpdatedListener when it closes. setupDialog builds the adapter with a
 * listener that deletes entries, freezes the sheet during a drag and adopts the dropped order. It
 * then attaches an ItemTouchHelper and, in edit mode, shows an add-stop button that opens
 * AutocompleteDialog. The dialog keeps its own addressList and pushes it to the adapter with
 * setItems after each change, because the adapter works on a copy. Back press, cancel and deleting
 * the last address all go through saveAndClose, which renumbers positions and notifies the
 * listener.
 */
package com.caltatia.taxikip.ui.dialog.address_selection

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.ui.base.BottomSheetStyledDialog
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteDialog
import com.caltatia.taxikip.ui.view.recyclerview.DividerItemDecorator
import com.caltatia.taxikip.ui.view.recyclerview.touch.SimpleItemTouchHelperCallback
import com.caltatia.taxikip.util.show
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.dialog_address_selection.view.*

class AddressSelectionDialog : BottomSheetStyledDialog {
    private var userLocation: LatLng? = null
    var addressList: MutableList<Address> = mutableListOf()

    private var listener: OnAddressUpdatedListener? = null
    private var isEditSupposed: Boolean = false

    interface OnAddressUpdatedListener {
        fun onMapSelected(index: Int)
        fun onAddressesUpdated(addressList: List<Address>)
    }

    constructor() : super()

    constructor(
        addressList: MutableList<Address>,
        userLocation: LatLng?,
        isEditSupposed: Boolean,
        listener: OnAddressUpdatedListener?
    ) : super() {
        this.userLocation = userLocation
        // Stores the caller's list itself, so additions and deletions change it directly until a
        // finished drag replaces it with the adapter's copy.
        this.addressList = addressList
        this.listener = listener
        this.isEditSupposed = isEditSupposed
    }

    var adapter: AddressSelectionAdapter? = null

    // Inflated lazily on first access, which happens in setupDialog.
    override val root: ViewGroup by lazy { View.inflate(context, R.layout.dialog_address_selection, null) as ViewGroup }

    private var mItemTouchHelper: ItemTouchHelper? = null

    override fun setupDialog(dialog: Dialog, style: Int) {
        val view = root
        dialog.setContentView(view)
        val listener = object : AddressSelectionAdapter.OnUpdateListener {
            override fun onAddressDeleted(address: Address) {
                // Removes the first element equal to the deleted address; when none remain, the
                // dialog closes and reports an empty list.
                addressList.remove(address)
                if (addressList.isEmpty())
                    saveAndClose()
                else
                    adapter?.setItems(addressList)
            }

            override fun onDragStarted(holder: RecyclerView.ViewHolder) {
                // A drag starts only from the move handle's touch, and the sheet is made
                // non-draggable so the vertical gesture reorders rows instead of moving the sheet.
                mItemTouchHelper?.startDrag(holder)
                //disable moving the bottomsheet
                (dialog as? BottomSheetDialog)?.behavior?.isDraggable = false
            }

            override fun onDragFinished(addressList: ArrayList<Address>) {
                // Adopts the adapter's snapshot as the dialog's list and re-enables sheet
                // dragging.
                this@AddressSelectionDialog.addressList = addressList
                adapter?.setItems(addressList)
                (dialog as? BottomSheetDialog)?.behavior?.isDraggable = true
            }
        }
        adapter = AddressSelectionAdapter(addressList, isEditSupposed, listener)
        // The callback is built on the adapter, so the adapter has to be created first.
        val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(adapter!!)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper?.attachToRecyclerView(view.rv_addresses)

        view.rv_addresses.adapter = adapter
        view.rv_addresses.addItemDecoration(DividerItemDecorator(requireActivity(), false, false, null, null, false))
        view.button_container.visibility = if (isEditSupposed) View.VISIBLE else View.GONE
        view.btn_add_stop.setOnClickListener {
            val bundle = Bundle().apply {
                // The next point number is one past the current count, for example 4 when three
                // addresses are listed.
                putInt("point_num_key", addressList.size + 1)
                putString("point_label", "")
                putBoolean("show_current_location", false)
                putBoolean("show_map_selection", true)
                // userLocation must be non-null when the button is tapped, since both coordinates
                // are unwrapped with !!.
                putStringArrayList("user_coords", arrayListOf("${userLocation!!.latitude}", "${userLocation!!.longitude}"))
            }
            val autocompleteDialog = AutocompleteDialog.newInstance(bundle)
            autocompleteDialog.listener = (object : AutocompleteDialog.AutocompleteDialogListener {
                override fun select(address: Address, index: Int) {
                    // A "SELECT_ON_THE_MAP" result hands picking to the caller with the given
                    // index and closes this dialog through dismiss alone, so onAddressesUpdated is
                    // not called on that path.
                    if (address.useType != "SELECT_ON_THE_MAP") {
                        this@AddressSelectionDialog.addressList.add(address)
                        adapter?.setItems(this@AddressSelectionDialog.addressList)
                    } else {
                        this@AddressSelectionDialog.listener?.onMapSelected(index)
                        dismiss()
                    }
                }
            })
            autocompleteDialog.show(requireActivity().supportFragmentManager)
        }
        dialog.setOnKeyListener { _, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                saveAndClose()
                // Consuming the key release stops the dialog's default back handling, so saving
                // happens once, here.
                true
            } else false // pass on to be processed as normal
        }
    }

    fun saveAndClose() {
        dismiss()
        // Positions are rewritten 1-based from list order, for example [home, work] become 1 and
        // 2.
        addressList.forEachIndexed { index, address -> address.position = index + 1 }
        listener?.onAddressesUpdated(addressList)
    }

    override fun onCancel(dialog: DialogInterface) {
        // Closing by cancel also saves, so the caller receives the edited list this way too.
        saveAndClose()
    }
}
