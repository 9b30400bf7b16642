/*
 * Holds the whole checkout state outside the activity: the order being built, the chosen address
 * and the shop serving it, the interval, the passenger, the bonus count and the last priced cost.
 * The activity must call init first. init loads the tariff, restores choices saved under
 * per-tariff preference keys and starts pricing in a coroutine. Only setting a delivery address
 * reprices the order; interval, passenger and bonus changes do not call getOrderPrice. createOrder
 * folds the typed address details into the address and reports the outcome back through the view.
 * detach comes last: it drops the view and cancels the coroutines.
 */
package com.caltatia.taxikip.ui.shop.checkout

import android.content.Context
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.PreferencesHelper
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Passenger
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.model.shop.OrderTimeInterval
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.response.order.CreateOrderResult
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.ui.main.provider.deliveryAddressAt
import com.caltatia.taxikip.util.ErrorUtils
import com.google.gson.Gson
import io.reactivex.disposables.Disposable
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The checkout of one shop tariff's cart for ShopCheckoutActivity. The delivery type, the shop and
 * the address start as MainProviderActivity left them (delivery when it was not opened); the bonus
 * count is the one BonusSelectionDialog saved, 0 when the checkout opens.
 */
class ShopCheckoutPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val preferencesHelper: PreferencesHelper
) {
    /**
     * Nullable so that results arriving after detach are dropped instead of reaching the activity.
     */
    private var view: ShopCheckoutActivity? = null
    /**
     * MainScope runs on the main thread, so the launched blocks may touch the view directly. Once
     * cancelled, the scope runs no new launches.
     */
    private val scope = MainScope()
    /**
     * Only the latest price request may finish: a new one cancels the previous, so a slower older
     * answer cannot overwrite a newer price.
     */
    private var priceJob: Job? = null
    /**
     * Keeps the typed apartment, floor, intercom and porch texts apart from the address, so
     * choosing a new address does not lose them.
     */
    private val addressFields = mutableMapOf<String, String>()
    private var provider: Provider? = null
    /**
     * Stays "0" until the first price arrives and changes only on a successful response.
     */
    private var summaryCost = "0"

    /**
     * Set in init; reading it earlier throws.
     */
    lateinit var tariff: Tariff
    /**
     * Read once at construction; setPaymentType changes it and writes it back through
     * updateProfile.
     */
    val profile: Profile = profileRepository.profile
    /**
     * Each init gives the order a fresh uuid.
     */
    val order = Order()
    /** The delivery address, or the shop's for pickup; empty until one is chosen. */
    var address = Address()
        private set
    /** The shop that delivers to the address or gives the order out; null when none does. */
    var providerAddressId: String? = null
        private set
    var interval: OrderTimeInterval? = null
        private set
    var passengerFriend: Passenger? = null
        private set
    var bonus = 0
        /**
         * Stays 0 after init until refreshBonusCount reads the saved value back.
         */
        private set

    val isAddressCorrect: Boolean
        get() = !address.isAddressEmpty && providerAddressId != null

    fun init(view: ShopCheckoutActivity, providerId: String, tariffId: String) {
        this.view = view
        // A tariff missing from the repository is replaced by a bare shop tariff built from the
        // two ids, so tariff is always set after this line.
        tariff = tenantRepository.getTariff(tariffId) ?: Tariff(tariffId, tariffType = Tariff.TARIFF_TYPE_SHOP, providerId = providerId)
        order.tariffId = tariffId
        order.orderType = "SHOP"
        order.uuid = UUID.randomUUID().toString()
        // Reuses the delivery type saved for this tariff; an empty saved value means delivery.
        order.deliveryType = preferencesHelper.getText("shop_delivery_type_$tariffId").ifEmpty { "delivery" }
        // Resets the stored bonus to 0 each time the checkout opens, so bonuses from an earlier
        // visit are not carried over.
        preferencesHelper.saveText("shop_bonus_$tariffId", "0")
        // The profile's payment type is shown at once, before any network result.
        view.showPayment(profile.paymentType)
        scope.launch {
            // The provider must load first, because setDeliveryAddress needs it to find the
            // serving shop.
            provider = shopRepository.provider(profile, providerId)
            // The saved address is JSON. An empty text is turned into null before parsing, so an
            // unsaved address yields null.
            val saved: Address? = Gson().fromJson(preferencesHelper.getText("shop_delivery_address_$tariffId").ifEmpty { null }, Address::class.java)
            // There are three cases. With nothing saved, the order is only priced. A saved
            // delivery address goes through setDeliveryAddress to find its shop again. For any
            // other type, the saved address and shop id are used as stored and shown as served.
            when {
                saved == null -> getOrderPrice()
                order.deliveryType == "delivery" -> setDeliveryAddress(saved)
                else -> {
                    address = saved
                    providerAddressId = preferencesHelper.getText("shop_provider_address_$tariffId")
                    // Qualified so that the nullable property is used, not init's view parameter,
                    // which would still point at the activity after detach.
                    this@ShopCheckoutPresenter.view?.showAddress(saved, true)
                    getOrderPrice()
                }
            }
        }
    }

    fun detach() {
        view = null
        scope.cancel()
    }

    /** An address picked for delivery; a shop delivering there is looked up by its polygons. */
    fun setDeliveryAddress(address: Address) {
        this.address = address
        // Picking a delivery address always switches the order to delivery.
        order.deliveryType = "delivery"
        // Null when the provider has not loaded yet or the lookup finds no shop for
        // address.location.
        providerAddressId = provider?.deliveryAddressAt(address.location)?.id
        view?.showAddress(address, providerAddressId != null)
        getOrderPrice()
    }

    /** Keys "apt", "floor", "intercom" and "porch"; the texts go into the address on creation. */
    fun updateAddressField(key: String, value: String) {
        // A repeated key overwrites the earlier text.
        addressFields[key] = value
    }

    fun updateOrderComment(comment: String) {
        order.comment = comment
    }

    fun onIntervalSelected(interval: OrderTimeInterval) {
        this.interval = interval
        view?.showInterval(interval)
    }

    fun updatePassenger(passenger: Passenger?) {
        passengerFriend = passenger
        view?.showPassenger(passenger)
    }

    fun setPaymentType(paymentType: String) {
        // Stored in the profile and written back through updateProfile on every choice, not only
        // when the order is placed.
        profile.paymentType = paymentType
        profileRepository.updateProfile(profile)
        view?.showPayment(paymentType)
    }

    fun refreshBonusCount() {
        // Reads the count saved under this tariff's key; an empty or non-numeric value gives 0.
        // The price is not requested again, so the new count shows only with the next showPrice.
        bonus = preferencesHelper.getText("shop_bonus_${tariff.tariffId}").toIntOrNull() ?: 0
    }

    /**
     * The requests take a list: it is empty while no address is chosen, otherwise it holds just
     * this one address.
     */
    fun getOrderAddresses(): List<Address> = if (address.isAddressEmpty) listOf() else listOf(address)

    fun getProvider(): Provider? = provider

    /** The cost before bonuses. */
    fun getSummaryCost(): String = summaryCost

    fun getCartList(): List<CartItem> = shopRepository.getCartList(tariff.tariffId)

    /** Prices the order on the server; the view shows it less the bonuses. */
    fun getOrderPrice() {
        priceJob?.cancel()
        priceJob = scope.launch {
            // Sends the order, the tariff's cart, the profile, the address list and the passenger.
            // The interval and the bonus are not part of the price request.
            val result = orderRepository.orderPriceRequest(context, order, getCartList(), profile, getOrderAddresses(), passengerFriend)
            (result as? RequestResult.Success)?.data?.result?.costResult?.summaryCost?.let {
                summaryCost = it
                view?.showPrice(it, bonus)
            }
        }
    }

    /**
     * Card binding on creation: the order is created awaiting its prepayment, which the billing
     * never confirms, so the view tells the payment is not confirmed.
     */
    fun addCard(requirePayment: Boolean) = createOrder(requirePayment)

    fun createOrder(requirePayment: Boolean) {
        // Typed details are copied in just before sending. An unset apartment, floor or intercom
        // becomes null, while an unset porch keeps the address's own value.
        address.apply {
            apt = addressFields["apt"]
            floor = addressFields["floor"]
            intercom = addressFields["intercom"]
            porch = addressFields["porch"] ?: porch
        }
        // The bonus is sent as text, the interval as its id or null, and the shop id as chosen;
        // the callbacks reach the view only while it is attached.
        orderRepository.createOrderRequest(
            context, order, getCartList(), profile, tariff, getOrderAddresses().toMutableList(), order.deliveryType,
            requirePayment, passengerFriend, interval?.intervalId, bonus.toString(), providerAddressId, null, null,
            "SHOP", null, object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) {
                    view?.showProgress(true)
                }

                override fun onPostExecute() {
                    view?.showProgress(false)
                }

                override fun onError(throwable: Throwable) {
                    view?.showError(context.getString(ErrorUtils.getErrorDescription(throwable)))
                }

                override fun onSuccess(result: CreateOrderResult) {
                    // When waitingForPrepayment is 1, the cart is kept and the screen stays open,
                    // showing the unconfirmed-payment message.
                    if (result.waitingForPrepayment == 1) {
                        view?.showError(context.getString(R.string.payment_not_confirmed))
                    } else {
                        // The cart of this tariff is emptied only on this path, before tracking
                        // opens; a missing order number is sent as empty text.
                        shopRepository.clearCart(tariff.tariffId)
                        view?.startTracking(result.orderId.toString(), result.orderNumber ?: "")
                    }
                }
            })
    }
}
