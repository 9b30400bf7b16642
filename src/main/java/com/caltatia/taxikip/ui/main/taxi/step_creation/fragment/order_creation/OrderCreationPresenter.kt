/*
 * Drives the order-creation screen. init stores the order and tariff, loads the profile and pushes
 * order, tariff and addresses to the view. It must run before any other call, because order,
 * tariff and profile are lateinit. Address, comment and promo edits are written to OrderRepository
 * and redrawn on the view. orderPriceRequest fetches a price on the IO dispatcher and shows it on
 * UI. createOrder submits the order; on success it either tells the view to start checking for
 * prepayment, or saves the number and status, clears the chosen car models and options, and starts
 * tracking.
 */
package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import android.content.Context
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.CarModel
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.model.tariff.TariffOption
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.RequestStatusListener
import com.caltatia.taxikip.data.network.ResponseError
import com.caltatia.taxikip.data.network.response.order.CreateOrderResult
import com.caltatia.taxikip.data.network.response.order.OrderInfo
import com.caltatia.taxikip.data.network.response.order.PrepareOrderResponse
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.util.ErrorUtils
import com.caltatia.taxikip.util.business.BusinessUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * The IO and UI dispatchers are constructor parameters, so the coroutine work in orderPriceRequest
 * and the reset and promo methods can run on other dispatchers.
 */
class OrderCreationPresenter(
        private val context: Context,
        private val orderRepository: OrderRepository,
        private val profileRepository: ProfileRepository,
        private val tenantRepository: TenantRepository,
        private val IO: CoroutineDispatcher = Dispatchers.IO,
        private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<OrderCreationView>() {

    lateinit var order: Order
    lateinit var tariff: Tariff
    lateinit var profile: Profile

    /**
     * Lazy, so it is computed on first read from profile.balanceCurrency. profile must already be
     * set by then, and later refreshProfile or updateProfile calls do not change the symbol.
     */
    val currency: String by lazy { BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency) }
    var addressList: MutableList<Address> = mutableListOf()

    /**
     * Kept so that each new price request cancels the one still running, and only the latest
     * result reaches the view.
     */
    private var orderPriceJob: Job? = null

    /**
     * Shop tariffs always hide options. For other tariffs, the first flag is whether the tariff
     * has any options and the second is whether any are already selected for it.
     */
    fun init(order: Order, tariff: Tariff, addressList: List<Address>) {
        this.order = order
        this.tariff = tariff
        val optionList = tariff.optionList
        val checkedOptionList = tenantRepository.getSelectedTariffOptionList(tariff.tariffId)
        if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP) {
            viewState.showTariffOptionsAllowed(false, false)
        } else {
            viewState.showTariffOptionsAllowed(optionList.isNotEmpty(), checkedOptionList.isNotEmpty())
        }
        this.addressList = addressList as MutableList<Address>
        profile = profileRepository.profile
        viewState.showOrder(order)
        viewState.showTariff(tariff)
        viewState.updateAddressBlock(this.addressList)
    }

    /**
     * Reads the option list from the tenant repository by tariff id, not from tariff.optionList,
     * and returns it as a fresh mutable copy.
     */
    private fun getOptions(): List<TariffOption> {
        val tariffId = tariff.tariffId
        return tenantRepository.getTariffOptionList(tariffId).toMutableList()
    }

    fun refreshProfile() {
        profile = fetchProfile()
    }

    private fun fetchProfile(): Profile {
        return profileRepository.profile
    }

    /**
     * Sends a copy of addressList, so edits made during the request do not change what was sent. A
     * non-null price marks the order as an offered-price order once it succeeds.
     */
    fun createOrder(context: Context, price: String?, quantity: String?, requirePayment: Boolean) {
        orderRepository.createOrderRequest(
                context, order, null, profile, tariff, addressList.toMutableList(), null, requirePayment, order.passenger,
                null, null, null, null, quantity, null, price, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onPostExecute() {}

            override fun onError(throwable: Throwable) {
                val message: String
                // A network failure shows a dialog whose repeat action calls createOrder again
                // with the same arguments.
                if (throwable is IOException) {
                    viewState.showNetworkErrorDialog(object : RequestStatusListener {
                        override fun onRepeat() {
                            createOrder(context, price, quantity, requirePayment)
                        }
                    })
                } else if (throwable is ResponseError) {
                    // For this code, the message shows the earliest allowed time. For example,
                    // with minPreOrderTime 30 at 14:10, the message holds "14:40". If the tariff
                    // is not found, it falls back to the generic description.
                    if (throwable.info == "BAD_MIN_PRE_ORDER_TIME_TARIFF") {
                        val tariff = tenantRepository.getTariff(order.tariffId)
                        if (tariff != null) {
                            val now = Calendar.getInstance()
                            now.add(Calendar.MINUTE, tariff.minPreOrderTime.toInt())
                            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                            message = context.getString(R.string.error_bad_min_time_tariff_specific,
                                    sdf.format(now.time))
                        } else {
                            message = context.getString(ErrorUtils.getErrorDescription(throwable))
                        }
                    } else {
                        message = context.getString(ErrorUtils.getErrorDescription(throwable))
                    }
                    viewState.showScreenState(ScreenState.Warning(message))
                } else {
                    message = context.getString(R.string.error_internal)
                    viewState.showScreenState(ScreenState.Warning(message))
                }
            }

            override fun onSuccess(result: CreateOrderResult) {
                // The id and price are saved before the prepayment check, so both branches keep
                // them.
                order.orderId = result.orderId.toString()
                price?.let { order.summaryCost = price }
                updateOrder(order)
                // Only an explicit value of 1 waits for prepayment. A null or any other value goes
                // straight to tracking.
                if (result.waitingForPrepayment != null && result.waitingForPrepayment == 1) {
                    viewState.initCheckingOrderInfo(true, false)
                } else {
                    order.status = result.type
                    order.orderNumber = result.orderNumber ?: ""
                    // Uses the same rule as startTracking and requestOrderInfo: an offered price
                    // gives "TAXI_OFFERED", otherwise "TAXI".
                    order.orderType = if (price != null) "TAXI_OFFERED" else "TAXI"
                    updateOrder(order)
                    // Selections are cleared only after the order is saved, so a failed request
                    // keeps the user's car and option choices.
                    resetSelectedOrderParams()
                    startTracking()
                }
            }
        })
    }

    fun updateProfile() {
        profile = profileRepository.profile
    }

    /**
     * Only a Success that carries a costResult updates the screen. Warnings are ignored and errors
     * are sent to Crashlytics.
     */
    fun orderPriceRequest(context: Context) {
        orderPriceJob?.cancel()
        orderPriceJob = presenterScope.launch(IO) {
            val result: RequestResult<PrepareOrderResponse> = orderRepository
                    .orderPriceRequest(context, order, null, profile, addressList, order.passenger)
            if (result is RequestResult.Success<PrepareOrderResponse>) {
                result.data?.result?.costResult?.let {
                    withContext(UI) {
                        viewState.updateAddressBlock(addressList)
                        viewState.showOrderSummaryData(it.summaryCost, it.promoActive)
                        // The estimated price is stored on the tariff object, so other readers of
                        // this tariff see the latest estimate.
                        tariff.predvPrice = it.summaryCost
                    }
                }
            } else if (result is RequestResult.Warning) {
            } else if (result is RequestResult.Error) {
                FirebaseCrashlytics.getInstance().recordException(result.throwable)
            }
        }
    }

    /**
     * A null orderType falls back to "TAXI".
     */
    fun requestOrderInfo() {
        orderRepository.requestOrderInfo(profile, isRepeat = false, orderId = order.orderId, orderType = order.orderType
                ?: "TAXI", listener = object : RequestCallbackListener {

            override fun onPreExecute(disposable: Disposable) {}

            override fun onSuccess(result: OrderInfo) {
                // A rejected order stops the checking and shows a warning. A waitingPrepayment of
                // 0 copies the server's status, id and number into the order. Any other value
                // leaves the order unchanged, so checking continues.
                if (result.statusGroup == "rejected") {
                    viewState.initCheckingOrderInfo(false, false)
                    viewState.showOrderCreationWarning()
                } else if (result.waitingPrepayment == 0) {
                    order.status = result.statusGroup
                    order.orderId = result.orderId.toString()
                    order.orderNumber = result.orderNumber ?: ""
                    order.orderType = if (order.summaryCost != null) "TAXI_OFFERED" else "TAXI"
                    viewState.initCheckingOrderInfo(false, true)
                }
            }

            override fun onError(throwable: Throwable) {
                throwable.printStackTrace()
            }

            override fun onPostExecute() {}
        })
    }

    /**
     * Joins the names of the selected options with ", ". For example, two options give "A, B". The
     * counter keeps the separator off the last name, and an empty selection gives "".
     */
    fun getTariffOptionNames(tariffId: String): String {
        val checkedItems = tenantRepository.getSelectedTariffOptionList(tariffId)
        val selectedOptionsStringBuilder = StringBuilder()
        var i = 0
        for (tariffOption in checkedItems) {
            selectedOptionsStringBuilder.append(tariffOption.name)
            if (i < checkedItems.size - 1) {
                selectedOptionsStringBuilder.append(", ")
            }
            i++
        }
        return selectedOptionsStringBuilder.toString()
    }

    fun isCarFilterEmpty(): Boolean =
        tenantRepository.getCheckedCarModelList(tariff.tariffId).isEmpty()

    fun resetCheckedCarModelList() {
        tenantRepository.resetCheckedCarModelList(tariff.tariffId)
    }

    /**
     * Runs on IO and clears the car-model choices for every tariff, plus all checked options, not
     * just those for the current tariff.
     */
    fun resetSelectedOrderParams() {
        presenterScope.launch(IO) {
            tenantRepository.resetAllCheckedCarModelList()
            tenantRepository.resetCheckedOptionList()
        }
    }

    fun resetOptionList(tariffId: String) {
        presenterScope.launch(IO) {
            tenantRepository.resetCheckedOptionList(tariffId)
        }
    }

    /**
     * Each entry is "brand model", and entries are joined by ", ". For example, two models give
     * "B1 M1, B2 M2".
     */
    fun getCheckedCarModelNames(): String {
        val carModelStringBuilder = StringBuilder()
        val checkedCarModelList: List<CarModel> = tenantRepository.getCheckedCarModelList(tariff.tariffId)
        var i = 0
        for (carModel in checkedCarModelList) {
            carModelStringBuilder.append(carModel.brand)
            carModelStringBuilder.append(" ")
            carModelStringBuilder.append(carModel.model)
            if (i < checkedCarModelList.size - 1) {
                carModelStringBuilder.append(", ")
            }
            i++
        }
        return carModelStringBuilder.toString()
    }

    fun startTracking() {
        viewState.showScreenState(ScreenState.Success())
        // The type is derived again from summaryCost, the same way createOrder sets it.
        val type = if (order.summaryCost != null) "TAXI_OFFERED" else "TAXI"
        viewState.startTracking(order.orderId, order.orderNumber, type, order.status, order.summaryCost)
    }

    /**
     * Persists the order first, then redraws it.
     */
    fun updateOrder(order: Order) {
        orderRepository.updateOrder(order)
        viewState.showOrder(order)
    }

    /**
     * order.addresses gets the full list, including duplicates. addressList keeps only the first
     * address for each hash. For example, hashes a, b, a become a, b.
     */
    fun updateAddresses(addressList: List<Address>) {
        order.addresses = addressList
        val seenHashes = HashSet<Any?>()
        val newAddressList = mutableListOf<Address>()
        for (address in addressList) {
            if (seenHashes.add(address.hash)) {
                newAddressList.add(address)
            }
        }
        this.addressList = newAddressList
        viewState.updateAddressBlock(this.addressList)
    }

    fun updateOrderComment(comment: String) {
        order.comment = comment
        // The comment is stored both on the in-memory order and in the repository under order.id.
        orderRepository.setOrderComment(order.id, comment)
        viewState.showOrder(order)
    }

    fun getLastAddress(): Address? {
        return orderRepository.getLastAddress(order.id)
    }

    /**
     * Runs on IO. The repository is written before the in-memory promo is set.
     */
    fun setOrderPromo(promo: String) {
        presenterScope.launch(IO) {
            orderRepository.setOrderPromo(order.id, promo)
            order.promo = promo
        }
    }

    /**
     * Returns true when the repository's check returns a non-empty list for this tariff's options.
     */
    fun checkRequiredOptions(): Boolean {
        val options = getOptions()
        return orderRepository.checkRequiredOptions(options).isNotEmpty()
    }
}
