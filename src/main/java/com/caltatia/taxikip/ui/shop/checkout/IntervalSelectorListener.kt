package com.caltatia.taxikip.ui.shop.checkout

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.model.shop.OrderTimeInterval
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.ui.dialog.date_interval_selection.IntervalSelectionDialog

/**
 * The dialog reads order data through these getters, and each call queries the presenter at call
 * time, so values stay current.
 */
class IntervalSelectorListener(private val activity: ShopCheckoutActivity) : IntervalSelectionDialog.IntervalSelectorListener {
    override fun onIntervalSelected(item: OrderTimeInterval) {
        activity.presenter.onIntervalSelected(item)
    }

    override fun getOrderAddresses(): List<Address> = activity.presenter.getOrderAddresses()
    /**
     * Returns null when the presenter has no provider.
     */
    override fun getProvider(): Provider? = activity.presenter.getProvider()

    override fun getSummaryCost(): String = activity.presenter.getSummaryCost()

    override fun getCartList(): List<CartItem> = activity.presenter.getCartList()
}
