/*
 * Declares the calls a presenter makes on the main taxi screen. Every one is marked @OneExecution,
 * so MainView$$State keeps a call queued only while no view is attached and drops it once
 * delivered. Four methods have bodies that forward to another method, such as showCars to
 * showCarList, so a view needs to implement only the underlying one; showMapOn has an empty body.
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
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface MainView : MvpView {

    @OneExecution
    fun init()

    @OneExecution
    fun restartMap(map: Int)

    @OneExecution
    fun checkMapController(map: Int)

    @OneExecution
    fun showProfile(profile: Profile?)

    @OneExecution
    fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, orderOfferedPrice: String?)

    @OneExecution
    fun showTariffOptionsAllowed(isAllowed: Boolean, hasSavedOptions: Boolean)

    @OneExecution
    fun showOrder(order: Order)

    @OneExecution
    fun showAddressList(addressList: List<Address>, shouldStartTracking: Boolean)

    @OneExecution
    fun showCurrentLocation()

    @OneExecution
    fun allowReverseRequest(isAllowed: Boolean)

    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun showNetworkErrorDialog(listener: RequestStatusListener)

    @OneExecution
    fun initCheckingOrderInfo(initialOrder: Boolean, isRetryCheckOrderRequired: Boolean)

    @OneExecution
    fun showOrderCreationWarning()

    @OneExecution
    fun showMarker(marker: Pair<Boolean, Pair<Boolean, String>>)

    /**
     * Overrides inherit this default, so a call through MainView$$State without the flag is
     * recorded and delivered with false.
     */
    @OneExecution
    fun showTariffList(tariffList: List<Tariff>, shouldAutoExpandBottomSheet: Boolean = false)

    @OneExecution
    fun showTariffGroupList(tariffGroupList: List<Pair<Boolean, TariffGroup>>)

    @OneExecution
    fun showRouteLine(routeList: List<LatLng>)

    @OneExecution
    fun showCarsDuration(durationList: List<Int>)

    @OneExecution
    fun updateAddressBlock(addressList: List<Address>)

    @OneExecution
    fun showOrderSummaryData(time: Double, distance: Double)

    @OneExecution
    fun showTariff(tariff: Tariff?, shouldStartTracking: Boolean)

    @OneExecution
    fun showConfirmDialog(show: Boolean)

    @OneExecution
    fun showFirstStepContent(content: List<IHasId>)

    @OneExecution
    fun showCarList(carList: List<OnMapAttachable>)

    @OneExecution
    fun showPaymentDialog(listener: PaymentDialog.OnPaymentSelectedListener)

    @OneExecution
    fun showReverseAddressList(address: Address, reverseAddressList: List<Address>)

    /**
     * The empty body means a view that does not override this ignores the call, even though it is
     * still recorded and replayed.
     */
    @OneExecution
    fun showMapOn() {}

    /**
     * On the view this body shows only a non-null marker and ignores firstLoad and cameraLocation.
     * MainView$$State overrides it, so this body runs only on the view itself.
     */
    @OneExecution
    fun showPlacemarker(marker: Pair<Boolean, Pair<Boolean, String>>? = null, firstLoad: Boolean = false, cameraLocation: Boolean = false) {
        marker?.let { showMarker(it) }
    }

    /**
     * Items that are not IHasId are dropped: a list holding an IHasId item and a plain String
     * passes only the item to showFirstStepContent.
     */
    @OneExecution
    fun showSearchAddressList(list: List<Any>) = showFirstStepContent(list.filterIsInstance<IHasId>())

    @OneExecution
    fun showCars(cars: List<Car>) = showCarList(cars)

    /**
     * General's summaryTime becomes time and summaryDistance becomes distance.
     */
    @OneExecution
    fun showGeneralCost(general: General) = showOrderSummaryData(general.summaryTime, general.summaryDistance)
}
