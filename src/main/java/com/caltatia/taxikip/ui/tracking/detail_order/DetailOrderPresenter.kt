/*
 * Loads and shows one order on the detail screen. init fills orderId, orderType, order, profile
 * and city from the repositories, then asks the server for fresh order info. handleOrder merges
 * that response into the cached Order, drives the view, and persists the order. sendTipForWorker
 * and rejectOrderRequest reuse profile and orderId, so init must run before them because those
 * lateinit fields are read there. Every request reports progress through showScreenState: Loading
 * when it starts, then Success or Warning. detachView disposes the repository's pending work.
 */
package com.caltatia.taxikip.ui.tracking.detail_order

import android.annotation.SuppressLint
import android.content.Context

import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.PreferencesHelper
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.order.OrderSettings
import com.caltatia.taxikip.data.model.tenant.City
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.network.ResponseError
import com.caltatia.taxikip.data.network.response.order.OrderInfo
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.data.storage.mappers.order.AddressItemToAddressMapper
import com.caltatia.taxikip.data.storage.mappers.order.AddressItemToAddressMapper.AddressWithCityItem
import com.caltatia.taxikip.data.storage.mappers.tenant.TipsValuesToTipsMapper
import com.caltatia.taxikip.util.DateUtils
import com.caltatia.taxikip.util.ErrorUtils

import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.MvpPresenter
import moxy.presenterScope

class DetailOrderPresenter(

        private val context: Context,
        internal val orderRepository: OrderRepository,
        private val tenantRepository: TenantRepository,
        private val profileRepository: ProfileRepository,
        private val preferencesHelper: PreferencesHelper,
        private val tipsValuesToTipsMapper: TipsValuesToTipsMapper,
        internal val addressItemToAddressMapper: AddressItemToAddressMapper
) : MvpPresenter<DetailOrderView>() {

    lateinit var orderId: String
    lateinit var orderType: String
    lateinit var order: Order
    /**
     * Set only in init, when the cached order was a pre-order, and never reset. Later responses
     * use it to spot a pre-order that has become a live order and to keep tips hidden.
     */
    private var isPreOrderInitially = false
    lateinit var profile: Profile
    var city: City? = null
    private var withShowTips: Boolean = false
    /**
     * Day, full month name, then 24-hour time, in the device locale; handleOrder shifts it by the
     * response's time offset before formatting.
     */
    private val orderTimeFormat = SimpleDateFormat("dd MMMM, HH:mm", Locale.getDefault())
    var addressList = emptyList<Address>()

    fun init(orderId: String, orderType: String, withShowTips: Boolean) {
        this.orderId = orderId
        this.orderType = orderType
        this.withShowTips = withShowTips

        // Falls back to an empty Order when nothing is cached, so handleOrder always has an object
        // to fill.
        order = orderRepository.getOrder(orderId) ?: Order()
        profile = profileRepository.profile
        city = tenantRepository.getCity(profile.cityId)

        // Only the cached status is checked here; the server's status arrives later in
        // handleOrder.
        if (order.status == "pre_order") {
            isPreOrderInitially = true
        }

        requestOrderInfo()
    }

    @SuppressLint("CheckResult")
    private fun requestOrderInfo() {
        // On failure the stack trace is printed and a Warning with a localized message replaces
        // the loading state; onPostExecute does nothing.
        orderRepository.requestOrderInfo(profile, isPreOrderInitially, true,
                orderId, orderType, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(result: OrderInfo) {
                handleOrder(result)
            }

            override fun onError(throwable: Throwable) {
                throwable.printStackTrace()
                viewState.showScreenState(ScreenState.Warning(
                        context.getString(ErrorUtils.getErrorDescription(throwable))))
            }

            override fun onPostExecute() {
            }

        })
    }

    @SuppressLint("CheckResult")
    fun handleOrder(orderInfo: OrderInfo) {
        // The server time is in seconds; multiplying by the Long 1000L avoids Int overflow, so
        // 1,700,000,000 s becomes 1,700,000,000,000 ms.
        val createTimeMillis = Date(orderInfo.orderTime * 1000L).time

        order.apply {
            orderId = orderInfo.orderId.toString()
            orderNumber = orderInfo.orderNumber ?: ""
            orderTime = DateUtils.formatWithOffset(orderTimeFormat, orderInfo.timeOffset)
                    .format(createTimeMillis)
            createTime = createTimeMillis

            status = orderInfo.statusGroup
            statusId = orderInfo.statusId.toString()
            statusLabel = orderInfo.statusName ?: ""
            statusDescription = orderInfo.statusDescription

            if (status == "rejected") {
                statusDescription = orderInfo.statusDescription

            } else if (status != "rejected") {
                // A completed order keeps the predicted price as fixCost. An order that started as
                // a pre-order and now has any other non-rejected status is handed to live tracking
                // as a TAXI order.
                if (status == "completed") {
                    fixCost = orderInfo.predvPrice

                } else if (isPreOrderInitially && status != "pre_order") {
                    viewState.startTracking(order.orderId, order.orderNumber, "TAXI")
                }
            }

            // Each later source overrides the earlier one: predicted price, then detailed summary,
            // then current fine. So a fine of "150" replaces a predicted "300", and summaryCost
            // keeps its old value when all three are null.
            orderInfo.predvPrice?.let {
                summaryCost = it
            }
            orderInfo.detailCostInfo?.summaryCost?.let {
                summaryCost = it
            }
            orderInfo.currentOrderFine?.let {
                summaryCost = it
            }

            // Tariff
            orderInfo.tariff?.let {
                tariffName = it.name
            }
            // Chat shows only when the flag equals 1; missing settings give false.
            settings = OrderSettings(orderInfo.settings?.showOrderChat == 1)

            //// Order report
            if (status == "completed") {
                orderInfo.orderReportLink?.let {
                    viewState.showReportButton(it)
                }
            }

            //// Rating
            if (orderInfo.statusGroup == "completed") {
                viewState.showRating(orderInfo.rating)
            }

            //// Tips
            orderInfo.payment?.let {
                paymentType = it.type
            }

            // Tips need every condition at once: the order was not a pre-order when opened, the
            // DISPLAY_TIPS preference is on, the caller asked for tips, payment is CARD, the
            // status is completed, and car data exists. A missing summary cost is passed as "0".
            if (!isPreOrderInitially
                    && preferencesHelper.isPrefEnabled("DISPLAY_TIPS")
                    && withShowTips
                    && paymentType == "CARD"
                    && status == "completed"
                    && orderInfo.carData != null) {

                viewState.showTips(tipsValuesToTipsMapper
                        .responseToCached(preferencesHelper.getText("TIPS_VALUES")),
                        summaryCost ?: "0")
            }

            // Address list
            presenterScope.launch(Dispatchers.IO) {
                // Mapping and saving run on the IO dispatcher; each address is paired with the
                // order's cityId, or the profile's when that is null. The list is stored under the
                // order id before the view receives it on Main.
                val addressItemList = mutableListOf<AddressWithCityItem>()
                orderInfo.address.forEach {
                    addressItemList.add(
                            AddressWithCityItem(this@apply.cityId ?: profile.cityId, it))
                }

                val addresses: List<Address> = addressItemToAddressMapper.responseToCachedList(addressItemList)
                orderRepository.updateAddressList(addresses, this@apply.id)
                withContext(Dispatchers.Main) {
                    addressList = addresses
                    viewState.showAddressList(addressList, this@apply)
                }
            }

            // Car data
            orderInfo.carData?.let { carData ->
                car = carData.carDescription ?: ""
                driver = carData.driverFio ?: ""
                // Photo source: driver photo or car photo
                when ("driver_photo") {
                    "driver_photo" -> photo = carData.driverPhoto ?: ""
                    "car_photo" -> photo = carData.carPhoto ?: ""
                }
            }

            // The apply block mutated the same object, so this stores it in the repository and
            // keeps this.order pointing at it.
            updateOrder(this)
        }

        // Rejection is offered only while the status is new, pre_order or car_assigned.
        viewState.showRejectButton(order.status == "new"
                || order.status == "pre_order"
                || order.status == "car_assigned")

        viewState.showOrder(order, orderInfo.carData, orderInfo.currentOrderFine)
        viewState.showScreenState(ScreenState.Success())
    }

    @SuppressLint("CheckResult")
    fun sendTipForWorker(type: String, value: String) {
        // The tip type is lowercased in the device locale before sending.
        orderRepository.sendTipForWorker(profile, orderId, type.toLowerCase(Locale.getDefault()), value,
                object : RequestCallbackListener {
                    override fun onPreExecute(disposable: Disposable) {
                        viewState.showScreenState(ScreenState.Loading)
                    }

                    // Only a result of 1 counts as sent; any other value shows a generic
                    // unknown-error warning.
                    override fun onSuccess(result: Int) {
                        viewState.onTipsSent(result == 1)
                        if (result == 1) {
                            viewState.showScreenState(ScreenState.Success())
                        } else {
                            viewState.showScreenState(ScreenState.Warning(context.getString(R.string.error_unknown)))
                        }
                    }

                    override fun onError(throwable: Throwable) {
                        viewState.showScreenState(ScreenState.Warning(
                                context.getString(ErrorUtils.getErrorDescription(throwable))))
                    }

                    override fun onPostExecute() {
                    }
                })
    }

    @SuppressLint("CheckResult")
    fun rejectOrderRequest(statusId: String, comment: String) {
        orderRepository.rejectOrder(profile, statusId, comment, orderId,
                object : RequestCallbackListener {
                    override fun onPreExecute(disposable: Disposable) {
                        viewState.showScreenState(ScreenState.Loading)
                    }

                    // A result of 1 marks the order rejected in memory and in the repository.
                    // Success carrying the result is shown only when setOrderStatus reports at
                    // least one changed row.
                    override fun onSuccess(result: Int) {
                        order.apply {
                            if (result == 1) {
                                status = "rejected"
                                if (orderRepository.setOrderStatus(orderId, status) > 0) {
                                    viewState.showScreenState(ScreenState.Success(result))
                                }
                            } else {
                                viewState.showScreenState(
                                        ScreenState.Warning(context.getString(R.string.error_rejecting_order)))
                            }
                        }
                    }

                    override fun onError(throwable: Throwable) {
                        // QUEUE_IS_NOT_EXISTS is handled apart from other errors: the current
                        // status is written back, and Success(1) is shown when a row changed. Any
                        // other error becomes a Warning.
                        if ((throwable as ResponseError).info == "QUEUE_IS_NOT_EXISTS") {
                            if (orderRepository.setOrderStatus(order.orderId, order.status) > 0) {
                                viewState.showScreenState(ScreenState.Success(1))
                            } else {
                                viewState.showScreenState(
                                        ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
                            }
                        } else {
                            viewState.showScreenState(
                                    ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
                        }
                    }

                    override fun onPostExecute() {
                    }

                })
    }

    /**
     * Empty string when no city was found for the profile.
     */
    fun getDispatcherPhone() = city?.phone ?: ""

    private fun updateOrder(order: Order) {
        this.order = order
        orderRepository.updateOrder(order)
    }

    /**
     * Releases the repository's subscriptions once the view detaches.
     */
    override fun detachView(view: DetailOrderView) {
        super.detachView(view)
        orderRepository.dispose()
    }
}
