/*
 * Stands between the tracking presenter and its screens. Each DetailOrderView method builds a
 * command that holds its arguments, records it in viewCommands, then calls the same method on
 * every attached view. Every command uses OneExecutionStateStrategy, so a command lives in the
 * queue only until a view has received it. The showScreenState body shows the steps, and every
 * other method repeats them with its own command.
 */
package com.caltatia.taxikip.ui.tracking.detail_order

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.tenant.Tips
import com.caltatia.taxikip.data.network.response.order.CarData
import com.caltatia.taxikip.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Implements DetailOrderView itself, so the presenter calls it as though it were the screen.
 */
class `DetailOrderView$$State` : MvpViewState<DetailOrderView>(), DetailOrderView {

    /**
     * Holds the call's arguments so the call can be replayed later. The name and strategy passed
     * to the base tell the queue how to treat the command.
     */
    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<DetailOrderView>("showScreenState", OneExecutionStateStrategy::class.java) {

        /**
         * Replays the call on one view; it is used when a queued command is delivered to a view
         * that attaches.
         */
        override fun apply(view: DetailOrderView) {
            view.showScreenState(screenState)
        }
    }

    inner class StartTrackingCommand(val orderId: String, val orderNumber: String, val orderType: String) : ViewCommand<DetailOrderView>("startTracking", OneExecutionStateStrategy::class.java) {

        override fun apply(view: DetailOrderView) {
            view.startTracking(orderId, orderNumber, orderType)
        }
    }

    inner class ShowReportButtonCommand(val link: String) : ViewCommand<DetailOrderView>("showReportButton", OneExecutionStateStrategy::class.java) {

        override fun apply(view: DetailOrderView) {
            view.showReportButton(link)
        }
    }

    inner class ShowRatingCommand(val rating: Int?) : ViewCommand<DetailOrderView>("showRating", OneExecutionStateStrategy::class.java) {

        override fun apply(view: DetailOrderView) {
            view.showRating(rating)
        }
    }

    inner class ShowTipsCommand(val tips: Tips, val summaryCost: String) : ViewCommand<DetailOrderView>("showTips", OneExecutionStateStrategy::class.java) {

        override fun apply(view: DetailOrderView) {
            view.showTips(tips, summaryCost)
        }
    }

    inner class ShowAddressListCommand(val addressList: List<Address>, val order: Order) : ViewCommand<DetailOrderView>("showAddressList", OneExecutionStateStrategy::class.java) {

        override fun apply(view: DetailOrderView) {
            view.showAddressList(addressList, order)
        }
    }

    inner class ShowRejectButtonCommand(val show: Boolean) : ViewCommand<DetailOrderView>("showRejectButton", OneExecutionStateStrategy::class.java) {

        override fun apply(view: DetailOrderView) {
            view.showRejectButton(show)
        }
    }

    inner class ShowOrderCommand(val order: Order, val carData: CarData?, val currentOrderFine: String?) : ViewCommand<DetailOrderView>("showOrder", OneExecutionStateStrategy::class.java) {

        override fun apply(view: DetailOrderView) {
            view.showOrder(order, carData, currentOrderFine)
        }
    }

    inner class OnTipsSentCommand(val success: Boolean) : ViewCommand<DetailOrderView>("onTipsSent", OneExecutionStateStrategy::class.java) {

        override fun apply(view: DetailOrderView) {
            view.onTipsSent(success)
        }
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)

        // The command is queued before any view is checked, so the call is not lost while the
        // screen is away.
        viewCommands.beforeApply(command)

        // With no view the method ends here and afterApply is skipped. This leaves the command
        // queued, and the MvpViewState base applies it when a view attaches.
        if (hasNotView()) return

        // Every attached view gets the call directly.
        views.forEach { it.showScreenState(screenState) }

        // The one-execution strategy drops the command now that the views have it, so it is not
        // replayed again, for example after a rotation.
        viewCommands.afterApply(command)
    }

    /**
     * A restart requested while no view is attached waits in the queue and runs when a view
     * attaches.
     */
    override fun startTracking(orderId: String, orderNumber: String, orderType: String) {
        val command = StartTrackingCommand(orderId, orderNumber, orderType)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.startTracking(orderId, orderNumber, orderType) }

        viewCommands.afterApply(command)
    }

    override fun showReportButton(link: String) {
        val command = ShowReportButtonCommand(link)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showReportButton(link) }

        viewCommands.afterApply(command)
    }

    override fun showRating(rating: Int?) {
        val command = ShowRatingCommand(rating)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showRating(rating) }

        viewCommands.afterApply(command)
    }

    /**
     * As with every method here, a call made while detached is kept. A later call for the same
     * method is queued as well rather than merged.
     */
    override fun showTips(tips: Tips, summaryCost: String) {
        val command = ShowTipsCommand(tips, summaryCost)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showTips(tips, summaryCost) }

        viewCommands.afterApply(command)
    }

    override fun showAddressList(addressList: List<Address>, order: Order) {
        val command = ShowAddressListCommand(addressList, order)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showAddressList(addressList, order) }

        viewCommands.afterApply(command)
    }

    override fun showRejectButton(show: Boolean) {
        val command = ShowRejectButtonCommand(show)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showRejectButton(show) }

        viewCommands.afterApply(command)
    }

    override fun showOrder(order: Order, carData: CarData?, currentOrderFine: String?) {
        val command = ShowOrderCommand(order, carData, currentOrderFine)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showOrder(order, carData, currentOrderFine) }

        viewCommands.afterApply(command)
    }

    /**
     * An onTipsSent queued while detached still reaches the screen once, so a sent tip is
     * reflected when a view attaches again.
     */
    override fun onTipsSent(success: Boolean) {
        val command = OnTipsSentCommand(success)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.onTipsSent(success) }

        viewCommands.afterApply(command)
    }
}
