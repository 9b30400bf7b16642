/*
 * `OrderCreationView$$State` stands between the presenter and its views. It implements
 * OrderCreationView by turning each call into a command object that carries the call's arguments.
 * beforeApply puts the command in the queue under OneExecutionStateStrategy. When no view is
 * attached, the method returns there and the command stays queued; MvpViewState later replays it
 * through the command's apply. When views are attached, the call goes straight to each of them,
 * and afterApply removes the command. Each method follows this sequence.
 */
package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.network.RequestStatusListener
import com.caltatia.taxikip.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `OrderCreationView$$State` : MvpViewState<OrderCreationView>(), OrderCreationView {

	/**
	 * The string given to ViewCommand is the command's tag, the name of the view method.
	 */
	inner class ShowTariffOptionsAllowedCommand(val allowed: Boolean, val hasSelectedOptions: Boolean) : ViewCommand<OrderCreationView>("showTariffOptionsAllowed", OneExecutionStateStrategy::class.java) {

		/**
		 * apply runs on replay and repeats the call with the stored arguments.
		 */
		override fun apply(view: OrderCreationView) {
			view.showTariffOptionsAllowed(allowed, hasSelectedOptions)
		}

	}

	/**
	 * The command keeps a reference to the Order, not a copy. A replay shows the order as it is
	 * then, including any changes made after queueing.
	 */
	inner class ShowOrderCommand(val order: Order) : ViewCommand<OrderCreationView>("showOrder", OneExecutionStateStrategy::class.java) {

		override fun apply(view: OrderCreationView) {
			view.showOrder(order)
		}

	}

	inner class ShowTariffCommand(val tariff: Tariff) : ViewCommand<OrderCreationView>("showTariff", OneExecutionStateStrategy::class.java) {

		override fun apply(view: OrderCreationView) {
			view.showTariff(tariff)
		}

	}

	/**
	 * The list is held by reference as well, so later changes to it show up in a replay.
	 */
	inner class UpdateAddressBlockCommand(val addressList: List<Address>) : ViewCommand<OrderCreationView>("updateAddressBlock", OneExecutionStateStrategy::class.java) {

		override fun apply(view: OrderCreationView) {
			view.updateAddressBlock(addressList)
		}

	}

	inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<OrderCreationView>("showScreenState", OneExecutionStateStrategy::class.java) {

		override fun apply(view: OrderCreationView) {
			view.showScreenState(screenState)
		}

	}

	/**
	 * While this command is queued, it keeps the listener reachable.
	 */
	inner class ShowNetworkErrorDialogCommand(val listener: RequestStatusListener) : ViewCommand<OrderCreationView>("showNetworkErrorDialog", OneExecutionStateStrategy::class.java) {

		override fun apply(view: OrderCreationView) {
			view.showNetworkErrorDialog(listener)
		}

	}

	inner class InitCheckingOrderInfoCommand(val processing: Boolean, val shouldStartTracking: Boolean) : ViewCommand<OrderCreationView>("initCheckingOrderInfo", OneExecutionStateStrategy::class.java) {

		override fun apply(view: OrderCreationView) {
			view.initCheckingOrderInfo(processing, shouldStartTracking)
		}

	}

	inner class ShowOrderSummaryDataCommand(val summaryCost: String?, val promoActive: String?) : ViewCommand<OrderCreationView>("showOrderSummaryData", OneExecutionStateStrategy::class.java) {

		override fun apply(view: OrderCreationView) {
			view.showOrderSummaryData(summaryCost, promoActive)
		}

	}

	/**
	 * This command carries no arguments, so apply just calls the method.
	 */
	inner class ShowOrderCreationWarningCommand : ViewCommand<OrderCreationView>("showOrderCreationWarning", OneExecutionStateStrategy::class.java) {

		override fun apply(view: OrderCreationView) {
			view.showOrderCreationWarning()
		}

	}

	/**
	 * offeredPrice is stored and passed on as given, null included.
	 */
	inner class StartTrackingCommand(val orderId: String, val orderNumber: String, val orderType: String, val orderStatus: String, val offeredPrice: String?) : ViewCommand<OrderCreationView>("startTracking", OneExecutionStateStrategy::class.java) {

		override fun apply(view: OrderCreationView) {
			view.startTracking(orderId, orderNumber, orderType, orderStatus, offeredPrice)
		}

	}

	override fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean) {
		val command = ShowTariffOptionsAllowedCommand(allowed, hasSelectedOptions)

		// The command is queued before the view check, so a call made without a view is not lost.
		viewCommands.beforeApply(command)

		// With no view attached, afterApply is never reached, and the command waits for the next
		// attach.
		if (hasNotView()) return

		// Every attached view gets the call, not just the first.
		views.forEach { it.showTariffOptionsAllowed(allowed, hasSelectedOptions) }

		// Once the command has been applied, it is removed from the queue.
		viewCommands.afterApply(command)
	}

	override fun showOrder(order: Order) {
		val command = ShowOrderCommand(order)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showOrder(order) }

		viewCommands.afterApply(command)
	}

	override fun showTariff(tariff: Tariff) {
		val command = ShowTariffCommand(tariff)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showTariff(tariff) }

		viewCommands.afterApply(command)
	}

	override fun updateAddressBlock(addressList: List<Address>) {
		val command = UpdateAddressBlockCommand(addressList)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.updateAddressBlock(addressList) }

		viewCommands.afterApply(command)
	}

	override fun showScreenState(screenState: ScreenState) {
		val command = ShowScreenStateCommand(screenState)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showScreenState(screenState) }

		viewCommands.afterApply(command)
	}

	override fun showNetworkErrorDialog(listener: RequestStatusListener) {
		val command = ShowNetworkErrorDialogCommand(listener)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showNetworkErrorDialog(listener) }

		viewCommands.afterApply(command)
	}

	override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) {
		val command = InitCheckingOrderInfoCommand(processing, shouldStartTracking)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.initCheckingOrderInfo(processing, shouldStartTracking) }

		viewCommands.afterApply(command)
	}

	override fun showOrderSummaryData(summaryCost: String?, promoActive: String?) {
		val command = ShowOrderSummaryDataCommand(summaryCost, promoActive)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		// summaryCost and promoActive are forwarded unchanged, nulls included.
		views.forEach { it.showOrderSummaryData(summaryCost, promoActive) }

		viewCommands.afterApply(command)
	}

	override fun showOrderCreationWarning() {
		val command = ShowOrderCreationWarningCommand()

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showOrderCreationWarning() }

		viewCommands.afterApply(command)
	}

	override fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, offeredPrice: String?) {
		val command = StartTrackingCommand(orderId, orderNumber, orderType, orderStatus, offeredPrice)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.startTracking(orderId, orderNumber, orderType, orderStatus, offeredPrice) }

		// This is reached only when at least one view received the call.
		viewCommands.afterApply(command)
	}
}
