/*
 * These are the commands the order-creation presenter sends to its screen. Each one is marked
 * OneExecution. While no view is attached, a command waits in the queue. It is applied once when a
 * view attaches and then dropped, so it is never replayed to a later view. promoActive is the only
 * argument whose values are spelled out.
 */
package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.network.RequestStatusListener
import com.caltatia.taxikip.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface OrderCreationView : MvpView {

    @OneExecution
    fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean)

    @OneExecution
    fun showOrder(order: Order)

    @OneExecution
    fun showTariff(tariff: Tariff)

    @OneExecution
    fun updateAddressBlock(addressList: List<Address>)

    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun showNetworkErrorDialog(listener: RequestStatusListener)

    @OneExecution
    fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean)

    /**
     * promoActive is the server's verdict on the order's promo code: "1", "0", or "" with none.
     */
    @OneExecution
    fun showOrderSummaryData(summaryCost: String?, promoActive: String?)

    @OneExecution
    fun showOrderCreationWarning()

    /**
     * offeredPrice may be null. The four other arguments are always strings.
     */
    @OneExecution
    fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, offeredPrice: String?)
}
