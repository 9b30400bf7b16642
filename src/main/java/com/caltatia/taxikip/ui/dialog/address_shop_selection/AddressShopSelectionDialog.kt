/*
 * Offers delivery or pickup. The delivery row reports a placeholder Address of type "FAKE" with
 * "delivery", and each shop row reports its ProviderAddress with "pickup"; either choice closes
 * the dialog. Each shop is paired with whether its id equals selectedId. Its working hours get a
 * note when the cart is not empty and checkProductRemainders returns true.
 */
package com.caltatia.taxikip.ui.dialog.address_shop_selection

import android.app.Dialog
import android.view.View
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.base.Point
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.ui.dialog.BaseDialogListener
import com.caltatia.taxikip.ui.dialog.address_shop_selection.list.ProviderAddressAdapter
import kotlinx.android.synthetic.main.dialog_address_shop_selection.view.*

/**
 * Delivery to an address (a "FAKE" placeholder the listener has picked through autocomplete) or
 * pickup at one of the shops, the chosen one marked and those short of the cart's products noted.
 */
class AddressShopSelectionDialog : BaseDialog {

    interface OnAddressUpdatedListener : BaseDialogListener {
        fun onAddressSelected(address: Point, deliveryType: String)
        fun checkProductRemainders(address: Point): Boolean
        fun cartListIsEmpty(): Boolean
    }

    private var pickupAddresses: List<ProviderAddress> = listOf()
    private var selectedId = ""

    // The no-argument constructor leaves an empty shop list and no listener, as when the fragment
    // is recreated.
    constructor() : super()

    constructor(pickupAddresses: List<ProviderAddress>, selectedId: String, listener: OnAddressUpdatedListener) : this() {
        this.pickupAddresses = pickupAddresses
        this.selectedId = selectedId
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_address_shop_selection, null)
        dialog.setContentView(root)
        // Without an OnAddressUpdatedListener the layout is shown, but no row or click is wired.
        val listener = listener as? OnAddressUpdatedListener ?: return
        root.tv_delivery.setOnClickListener {
            listener.onAddressSelected(Address(type = "FAKE"), "delivery")
            dismiss()
        }
        root.rv_addresses.adapter = ProviderAddressAdapter(pickupAddresses.map { it to (it.id == selectedId) },
            object : ProviderAddressAdapter.OnAddressUpdatedListener {
                override fun workingHours(address: ProviderAddress): String {
                    // cartListIsEmpty is checked first, so checkProductRemainders is never called
                    // for an empty cart.
                    val short = !listener.cartListIsEmpty() && listener.checkProductRemainders(address)
                    // period falls back to periodRaw when null, and the note string is appended
                    // with no separator added here.
                    return (address.period ?: address.periodRaw) + if (short) getString(R.string.products_short_here) else ""
                }

                override fun onAddressClick(address: ProviderAddress?) {
                    // A null address reports nothing but still closes the dialog.
                    address?.let { listener.onAddressSelected(it, "pickup") }
                    dismiss()
                }
            })
    }
}
