/*
 * Adapts the checkout presenter to the interval dialog's listener interface. It forwards the
 * chosen interval and passes through the data the dialog reads.
 */
package com.caltatia.taxikip.ui.shop.checkout

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.model.shop.OrderTimeInterval
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.ui.dialog.date_interval_selection.IntervalSelectionDialog

class IntervalSelectorListener(private val activity: ShopCheckoutActivity) : IntervalSelectionDialog.IntervalSelectorListener {
    override fun onIntervalSelected(item: OrderTimeInterval) {
        activity.presenter.onIntervalSelected(item)
    }

    /**
     * These getters ask the presenter on every access and cache nothing. So the dialog always sees
     * the current addresses, provider, summary cost and cart.
     */
    override val orderAddresses: List<Address> get() = activity.presenter.getOrderAddresses()
    override val provider: Provider? get() = activity.presenter.getProvider()

    override val summaryCost: String get() = activity.presenter.getSummaryCost()

    override val cartList: List<CartItem> get() = activity.presenter.getCartList()
}
