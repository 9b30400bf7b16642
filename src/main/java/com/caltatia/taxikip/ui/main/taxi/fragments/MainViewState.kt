/*
 * Records every MainView call as a command object and passes it on to the attached views, so a
 * presenter can call the view whether or not one is attached. Each override builds its command,
 * gives it to viewCommands.beforeApply, and returns early when no view is attached; otherwise it
 * calls the same method on every view in views and then gives the command to
 * viewCommands.afterApply. Every command uses OneExecutionStateStrategy, which adds the command to
 * the queue in beforeApply and removes it in afterApply. A call made with no view attached
 * therefore stays queued and is replayed once, through the command's apply, when a view attaches;
 * a call delivered directly leaves nothing behind.
 */
package com.caltatia.taxikip.ui.main.taxi.fragments

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Car
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.map_objects.OnMapAttachable
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.model.tariff.TariffGroup
import com.caltatia.taxikip.data.network.RequestStatusListener
import com.caltatia.taxikip.data.network.response.General
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.ui.payment.PaymentDialog
import com.google.android.gms.maps.model.LatLng
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Implements MainView so it can stand in for the real view; each override records first, then
 * forwards.
 */
class `MainView$$State` : MvpViewState<MainView>(), MainView {

	/**
	 * Has no arguments, so a replay only calls init on the view that attaches.
	 */
	inner class InitCommand : ViewCommand<MainView>("init", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.init()
		}

	}

	/**
	 * Keeps the Int given at call time and replays exactly that value.
	 */
	inner class RestartMapCommand(val map: Int) : ViewCommand<MainView>("restartMap", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.restartMap(map)
		}

	}

	/**
	 * Same shape as RestartMapCommand, for checkMapController.
	 */
	inner class CheckMapControllerCommand(val map: Int) : ViewCommand<MainView>("checkMapController", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.checkMapController(map)
		}

	}

	/**
	 * The profile is stored as given, so a replay can deliver showProfile(null).
	 */
	inner class ShowProfileCommand(val profile: Profile?) : ViewCommand<MainView>("showProfile", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showProfile(profile)
		}

	}

	/**
	 * Holds the five tracking arguments in call order, and only orderOfferedPrice may be null.
	 * apply passes them in that same order, so any change to the parameter list in MainView has to
	 * be mirrored here.
	 */
	inner class StartTrackingCommand(val orderId: String, val orderNumber: String, val orderType: String, val orderStatus: String, val orderOfferedPrice: String?) : ViewCommand<MainView>("startTracking", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.startTracking(orderId, orderNumber, orderType, orderStatus, orderOfferedPrice)
		}

	}

	/**
	 * Both flags are replayed together in one call.
	 */
	inner class ShowTariffOptionsAllowedCommand(val isAllowed: Boolean, val hasSavedOptions: Boolean) : ViewCommand<MainView>("showTariffOptionsAllowed", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showTariffOptionsAllowed(isAllowed, hasSavedOptions)
		}

	}

	/**
	 * Holds a reference to the Order passed in, so any change made to that object before a replay
	 * is what the view receives.
	 */
	inner class ShowOrderCommand(val order: Order) : ViewCommand<MainView>("showOrder", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showOrder(order)
		}

	}

	/**
	 * The address list is replayed together with its shouldStartTracking flag.
	 */
	inner class ShowAddressListCommand(val addressList: List<Address>, val shouldStartTracking: Boolean) : ViewCommand<MainView>("showAddressList", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showAddressList(addressList, shouldStartTracking)
		}

	}

	/**
	 * Each call made while detached queues its own instance, so two such calls replay
	 * showCurrentLocation twice.
	 */
	inner class ShowCurrentLocationCommand : ViewCommand<MainView>("showCurrentLocation", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showCurrentLocation()
		}

	}

	/**
	 * Queued commands are replayed in the order they were added, so a later
	 * allowReverseRequest(false) still ends up over an earlier true.
	 */
	inner class AllowReverseRequestCommand(val isAllowed: Boolean) : ViewCommand<MainView>("allowReverseRequest", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.allowReverseRequest(isAllowed)
		}

	}

	/**
	 * The screen state is kept exactly as passed, and its replay keeps its place in the queue.
	 */
	inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<MainView>("showScreenState", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showScreenState(screenState)
		}

	}

	/**
	 * The command holds the listener object, so it stays reachable for as long as the command is
	 * queued.
	 */
	inner class ShowNetworkErrorDialogCommand(val listener: RequestStatusListener) : ViewCommand<MainView>("showNetworkErrorDialog", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showNetworkErrorDialog(listener)
		}

	}

	/**
	 * initialOrder comes first and isRetryCheckOrderRequired second, both here and in apply.
	 */
	inner class InitCheckingOrderInfoCommand(val initialOrder: Boolean, val isRetryCheckOrderRequired: Boolean) : ViewCommand<MainView>("initCheckingOrderInfo", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.initCheckingOrderInfo(initialOrder, isRetryCheckOrderRequired)
		}

	}

	/**
	 * No arguments; like ShowCurrentLocationCommand, every detached call is queued separately.
	 */
	inner class ShowOrderCreationWarningCommand : ViewCommand<MainView>("showOrderCreationWarning", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showOrderCreationWarning()
		}

	}

	/**
	 * The nested Pair is stored as one value and handed whole to showMarker.
	 */
	inner class ShowMarkerCommand(val marker: Pair<Boolean, Pair<Boolean, String>>) : ViewCommand<MainView>("showMarker", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showMarker(marker)
		}

	}

	/**
	 * shouldAutoExpandBottomSheet is always an explicit value here; a caller that relied on the
	 * interface default arrives with false.
	 */
	inner class ShowTariffListCommand(val tariffList: List<Tariff>, val shouldAutoExpandBottomSheet: Boolean) : ViewCommand<MainView>("showTariffList", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showTariffList(tariffList, shouldAutoExpandBottomSheet)
		}

	}

	/**
	 * Keeps the list of flag-and-group pairs unchanged for apply.
	 */
	inner class ShowTariffGroupListCommand(val tariffGroupList: List<Pair<Boolean, TariffGroup>>) : ViewCommand<MainView>("showTariffGroupList", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showTariffGroupList(tariffGroupList)
		}

	}

	/**
	 * Holds the caller's list object until replay.
	 */
	inner class ShowRouteLineCommand(val routeList: List<LatLng>) : ViewCommand<MainView>("showRouteLine", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showRouteLine(routeList)
		}

	}

	/**
	 * The durations are replayed as the same list.
	 */
	inner class ShowCarsDurationCommand(val durationList: List<Int>) : ViewCommand<MainView>("showCarsDuration", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showCarsDuration(durationList)
		}

	}

	/**
	 * Replays updateAddressBlock with the list it received.
	 */
	inner class UpdateAddressBlockCommand(val addressList: List<Address>) : ViewCommand<MainView>("updateAddressBlock", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.updateAddressBlock(addressList)
		}

	}

	/**
	 * time and distance keep this order in apply; showGeneralCost records its own command rather
	 * than this one.
	 */
	inner class ShowOrderSummaryDataCommand(val time: Double, val distance: Double) : ViewCommand<MainView>("showOrderSummaryData", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showOrderSummaryData(time, distance)
		}

	}

	/**
	 * A null tariff is kept and passed through together with its flag.
	 */
	inner class ShowTariffCommand(val tariff: Tariff?, val shouldStartTracking: Boolean) : ViewCommand<MainView>("showTariff", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showTariff(tariff, shouldStartTracking)
		}

	}

	/**
	 * Stores only the flag; what true or false does is left to the view.
	 */
	inner class ShowConfirmDialogCommand(val show: Boolean) : ViewCommand<MainView>("showConfirmDialog", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showConfirmDialog(show)
		}

	}

	/**
	 * content is already typed as IHasId, so nothing is filtered on replay.
	 */
	inner class ShowFirstStepContentCommand(val content: List<IHasId>) : ViewCommand<MainView>("showFirstStepContent", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showFirstStepContent(content)
		}

	}

	/**
	 * Takes OnMapAttachable items, the element type that showCars hands a Car list on as.
	 */
	inner class ShowCarListCommand(val carList: List<OnMapAttachable>) : ViewCommand<MainView>("showCarList", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showCarList(carList)
		}

	}

	/**
	 * Keeps the payment listener for the view's showPaymentDialog.
	 */
	inner class ShowPaymentDialogCommand(val listener: PaymentDialog.OnPaymentSelectedListener) : ViewCommand<MainView>("showPaymentDialog", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showPaymentDialog(listener)
		}

	}

	/**
	 * Keeps the address and its list of alternatives so both reach the view in one call.
	 */
	inner class ShowReverseAddressListCommand(val address: Address, val reverseAddressList: List<Address>) : ViewCommand<MainView>("showReverseAddressList", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showReverseAddressList(address, reverseAddressList)
		}

	}

	/**
	 * Recorded even though MainView's body is empty, so a view that overrides showMapOn still gets
	 * replays.
	 */
	inner class ShowMapOnCommand : ViewCommand<MainView>("showMapOn", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showMapOn()
		}

	}

	/**
	 * marker may be null, as the interface default allows; firstLoad and cameraLocation are kept
	 * exactly as passed.
	 */
	inner class ShowPlacemarkerCommand(val marker: Pair<Boolean, Pair<Boolean, String>>?, val firstLoad: Boolean, val cameraLocation: Boolean) : ViewCommand<MainView>("showPlacemarker", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showPlacemarker(marker, firstLoad, cameraLocation)
		}

	}

	/**
	 * Stores the unfiltered List<Any>; the view filters it to IHasId only when the command is
	 * applied.
	 */
	inner class ShowSearchAddressListCommand(val list: List<Any>) : ViewCommand<MainView>("showSearchAddressList", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showSearchAddressList(list)
		}

	}

	/**
	 * Replays showCars rather than showCarList, so the view's own showCars, or its forwarding
	 * default, runs.
	 */
	inner class ShowCarsCommand(val cars: List<Car>) : ViewCommand<MainView>("showCars", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showCars(cars)
		}

	}

	/**
	 * Keeps the whole General object; the view takes summaryTime and summaryDistance from it when
	 * the command is applied.
	 */
	inner class ShowGeneralCostCommand(val general: General) : ViewCommand<MainView>("showGeneralCost", OneExecutionStateStrategy::class.java) {

		override fun apply(view: MainView) {
			view.showGeneralCost(general)
		}

	}

	/**
	 * beforeApply has to come before the hasNotView check, since it is what leaves the command
	 * queued for a later view. Moving it after the return would lose every call made while
	 * detached.
	 */
	override fun init() {
		val command = InitCommand()

		viewCommands.beforeApply(command)

		// No view: return with the command still queued, so the next attached view gets it through
		// InitCommand.apply.
		if (hasNotView()) return

		views.forEach { it.init() }

		// Takes the delivered command off the queue, so a view attaching later does not get init
		// again.
		viewCommands.afterApply(command)
	}

	/**
	 * Same sequence as init, carrying the Int into both the command and the direct call.
	 */
	override fun restartMap(map: Int) {
		val command = RestartMapCommand(map)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.restartMap(map) }

		viewCommands.afterApply(command)
	}

	override fun checkMapController(map: Int) {
		val command = CheckMapControllerCommand(map)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		// Every attached view gets the same value; with no views the loop is never reached.
		views.forEach { it.checkMapController(map) }

		viewCommands.afterApply(command)
	}

	override fun showProfile(profile: Profile?) {
		val command = ShowProfileCommand(profile)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showProfile(profile) }

		viewCommands.afterApply(command)
	}

	/**
	 * The five arguments go to the command and to each view in one order, and that order must stay
	 * the same as in StartTrackingCommand.
	 */
	override fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, orderOfferedPrice: String?) {
		val command = StartTrackingCommand(orderId, orderNumber, orderType, orderStatus, orderOfferedPrice)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.startTracking(orderId, orderNumber, orderType, orderStatus, orderOfferedPrice) }

		viewCommands.afterApply(command)
	}

	override fun showTariffOptionsAllowed(isAllowed: Boolean, hasSavedOptions: Boolean) {
		val command = ShowTariffOptionsAllowedCommand(isAllowed, hasSavedOptions)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showTariffOptionsAllowed(isAllowed, hasSavedOptions) }

		viewCommands.afterApply(command)
	}

	override fun showOrder(order: Order) {
		val command = ShowOrderCommand(order)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showOrder(order) }

		viewCommands.afterApply(command)
	}

	override fun showAddressList(addressList: List<Address>, shouldStartTracking: Boolean) {
		val command = ShowAddressListCommand(addressList, shouldStartTracking)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showAddressList(addressList, shouldStartTracking) }

		viewCommands.afterApply(command)
	}

	override fun showCurrentLocation() {
		val command = ShowCurrentLocationCommand()

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showCurrentLocation() }

		viewCommands.afterApply(command)
	}

	override fun allowReverseRequest(isAllowed: Boolean) {
		val command = AllowReverseRequestCommand(isAllowed)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.allowReverseRequest(isAllowed) }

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

	override fun initCheckingOrderInfo(initialOrder: Boolean, isRetryCheckOrderRequired: Boolean) {
		val command = InitCheckingOrderInfoCommand(initialOrder, isRetryCheckOrderRequired)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.initCheckingOrderInfo(initialOrder, isRetryCheckOrderRequired) }

		viewCommands.afterApply(command)
	}

	override fun showOrderCreationWarning() {
		val command = ShowOrderCreationWarningCommand()

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showOrderCreationWarning() }

		viewCommands.afterApply(command)
	}

	override fun showMarker(marker: Pair<Boolean, Pair<Boolean, String>>) {
		val command = ShowMarkerCommand(marker)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showMarker(marker) }

		viewCommands.afterApply(command)
	}

	/**
	 * Declared without a default, yet callers can still leave out the flag, because Kotlin takes
	 * it from MainView and supplies false.
	 */
	override fun showTariffList(tariffList: List<Tariff>, shouldAutoExpandBottomSheet: Boolean) {
		val command = ShowTariffListCommand(tariffList, shouldAutoExpandBottomSheet)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showTariffList(tariffList, shouldAutoExpandBottomSheet) }

		viewCommands.afterApply(command)
	}

	override fun showTariffGroupList(tariffGroupList: List<Pair<Boolean, TariffGroup>>) {
		val command = ShowTariffGroupListCommand(tariffGroupList)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showTariffGroupList(tariffGroupList) }

		viewCommands.afterApply(command)
	}

	override fun showRouteLine(routeList: List<LatLng>) {
		val command = ShowRouteLineCommand(routeList)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showRouteLine(routeList) }

		viewCommands.afterApply(command)
	}

	override fun showCarsDuration(durationList: List<Int>) {
		val command = ShowCarsDurationCommand(durationList)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showCarsDuration(durationList) }

		viewCommands.afterApply(command)
	}

	override fun updateAddressBlock(addressList: List<Address>) {
		val command = UpdateAddressBlockCommand(addressList)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.updateAddressBlock(addressList) }

		viewCommands.afterApply(command)
	}

	override fun showOrderSummaryData(time: Double, distance: Double) {
		val command = ShowOrderSummaryDataCommand(time, distance)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showOrderSummaryData(time, distance) }

		viewCommands.afterApply(command)
	}

	override fun showTariff(tariff: Tariff?, shouldStartTracking: Boolean) {
		val command = ShowTariffCommand(tariff, shouldStartTracking)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showTariff(tariff, shouldStartTracking) }

		viewCommands.afterApply(command)
	}

	override fun showConfirmDialog(show: Boolean) {
		val command = ShowConfirmDialogCommand(show)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showConfirmDialog(show) }

		viewCommands.afterApply(command)
	}

	override fun showFirstStepContent(content: List<IHasId>) {
		val command = ShowFirstStepContentCommand(content)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showFirstStepContent(content) }

		viewCommands.afterApply(command)
	}

	override fun showCarList(carList: List<OnMapAttachable>) {
		val command = ShowCarListCommand(carList)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showCarList(carList) }

		viewCommands.afterApply(command)
	}

	override fun showPaymentDialog(listener: PaymentDialog.OnPaymentSelectedListener) {
		val command = ShowPaymentDialogCommand(listener)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showPaymentDialog(listener) }

		viewCommands.afterApply(command)
	}

	override fun showReverseAddressList(address: Address, reverseAddressList: List<Address>) {
		val command = ShowReverseAddressListCommand(address, reverseAddressList)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showReverseAddressList(address, reverseAddressList) }

		viewCommands.afterApply(command)
	}

	/**
	 * Forwards to the view's showMapOn, which does nothing unless the view overrides it.
	 */
	override fun showMapOn() {
		val command = ShowMapOnCommand()

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showMapOn() }

		viewCommands.afterApply(command)
	}

	/**
	 * Replaces the interface body, so showMarker is not recorded as its own command here; whether
	 * it runs is left to the view's showPlacemarker.
	 */
	override fun showPlacemarker(marker: Pair<Boolean, Pair<Boolean, String>>?, firstLoad: Boolean, cameraLocation: Boolean) {
		val command = ShowPlacemarkerCommand(marker, firstLoad, cameraLocation)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showPlacemarker(marker, firstLoad, cameraLocation) }

		viewCommands.afterApply(command)
	}

	/**
	 * Records the raw list; showFirstStepContent is reached only inside the view's
	 * showSearchAddressList, not through this class.
	 */
	override fun showSearchAddressList(list: List<Any>) {
		val command = ShowSearchAddressListCommand(list)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showSearchAddressList(list) }

		viewCommands.afterApply(command)
	}

	/**
	 * Records showCars itself, so no separate ShowCarListCommand is queued for the forwarded call.
	 */
	override fun showCars(cars: List<Car>) {
		val command = ShowCarsCommand(cars)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showCars(cars) }

		viewCommands.afterApply(command)
	}

	/**
	 * Records the General object rather than the two numbers, so showOrderSummaryData is reached
	 * only inside the view's showGeneralCost.
	 */
	override fun showGeneralCost(general: General) {
		val command = ShowGeneralCostCommand(general)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showGeneralCost(general) }

		viewCommands.afterApply(command)
	}
}
