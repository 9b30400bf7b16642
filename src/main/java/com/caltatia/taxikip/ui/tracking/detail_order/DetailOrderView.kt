/*
 * Lists what the tracking presenter can ask of its screen. TrackingActivity implements it, and
 * DetailOrderView$$State relays the calls. Every method carries @OneExecution, so each call
 * reaches a view once and is not replayed after the screen is recreated.
 */
package com.caltatia.taxikip.ui.tracking.detail_order

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.tenant.Tips
import com.caltatia.taxikip.data.network.response.order.CarData
import com.caltatia.taxikip.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface DetailOrderView : MvpView {

    /**
     * The screen maps the Loading, Success, Warning and Error states to its full-screen dialog.
     */
    @OneExecution
    fun showScreenState(screenState: ScreenState)

    /**
     * Opens the tracking of the order anew (a pre-order that went live).
     */
    @OneExecution
    fun startTracking(orderId: String, orderNumber: String, orderType: String)

    @OneExecution
    fun showReportButton(link: String)

    @OneExecution
    fun showRating(rating: Int?)

    @OneExecution
    fun showTips(tips: Tips, summaryCost: String)

    @OneExecution
    fun showAddressList(addressList: List<Address>, order: Order)

    @OneExecution
    fun showRejectButton(show: Boolean)

    @OneExecution
    fun showOrder(order: Order, carData: CarData?, currentOrderFine: String?)

    @OneExecution
    fun onTipsSent(success: Boolean)
}
