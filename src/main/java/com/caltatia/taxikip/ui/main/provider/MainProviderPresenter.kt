package com.caltatia.taxikip.ui.main.provider

import com.caltatia.taxikip.data.PreferencesHelper
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.base.Point
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.data.model.shop.other.DeliveryType
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.storage.mappers.shop.DeliveryTypeStrToDeliveryTypeMapper
import com.caltatia.taxikip.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.google.gson.Gson
import kotlin.math.min
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Where a shop tariff's order goes, for MainProviderActivity: delivery to an address (served by the
 * shop whose polygon holds it) or pickup at a shop. The stock of every shop is loaded first. The
 * choice is kept for the checkout as the texts "shop_delivery_type_<tariffId>",
 * "shop_provider_address_<tariffId>" and "shop_delivery_address_<tariffId>" (the address as JSON),
 * and the catalog is reloaded with the chosen shop's stock.
 */
class MainProviderPresenter(
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository,
    private val preferencesHelper: PreferencesHelper,
    private val deliveryTypeMapper: DeliveryTypeStrToDeliveryTypeMapper,
    private val providerAddressToAddressMapper: ProviderAddressToAddressMapper
) {
    private var view: MainProviderActivity? = null
    private val scope = MainScope()
    private var tariffId = ""

    /** Product id → stock (null: not counted), by shop id. */
    private val stock = mutableMapOf<String, Map<String, Int?>>()

    /** The delivery address, or the pickup shop's. */
    private var address: Address? = null

    val order = Order()

    /** Set once every shop's stock is loaded. */
    var provider: Provider? = null
        private set

    fun init(view: MainProviderActivity, providerId: String, tariffId: String) {
        this.view = view
        this.tariffId = tariffId
        order.deliveryType = preferencesHelper.getText("shop_delivery_type_$tariffId").ifEmpty { null }
        scope.launch {
            val provider = shopRepository.provider(profileRepository.profile, providerId) ?: return@launch
            provider.address.forEach { shop ->
                if (shopRepository.catalogRequest(providerId, shop.id, tariffId) is RequestResult.Success) {
                    stock[shop.id] = shopRepository.products.associate { it.productId to shopRepository.getRemainder(it.productId) }
                }
            }
            this@MainProviderPresenter.provider = provider
            address = Gson().fromJson(preferencesHelper.getText("shop_delivery_address_$tariffId").ifEmpty { null }, Address::class.java)
            showChoice(preferencesHelper.getText("shop_provider_address_$tariffId"))
        }
    }

    fun detach() {
        view = null
        scope.cancel()
    }

    /** The shops that give orders out, for the pickup list. */
    fun pickupAddresses(): List<ProviderAddress> = provider?.address.orEmpty().filter { shop ->
        shop.typeDelivery.split(",").any { deliveryTypeMapper.responseToCached(it) == DeliveryType.PICKUP }
    }

    /** The chosen pickup shop, "" for delivery. */
    fun pickupAddressId(): String =
        if (order.deliveryType == "pickup") preferencesHelper.getText("shop_provider_address_$tariffId") else ""

    /** The shop serving the point: a shop itself, or for delivery the shop delivering there; "" when none. */
    fun getNewAddressId(point: Point, deliveryType: String?): String = when (point) {
        is ProviderAddress -> point.id
        is Address -> if (deliveryType == "delivery") provider?.deliveryAddressAt(point.location)?.id ?: "" else ""
        else -> ""
    }

    /** True when some product of the cart is short at the shop (its stock below the cart's quantity). */
    fun hasShortRemainders(id: String): Boolean = getCartList(tariffId).any { item ->
        stock[id]?.get(item.productId)?.let { it < item.quantity } == true
    }

    fun getCartList(tariffId: String): List<CartItem> = shopRepository.getCartList(tariffId)

    /** A delivery address, served by the shop newAddressId; the view says so when no shop delivers there. */
    fun handleSelectedAddress(address: Address, newAddressId: String) {
        val shop = provider?.address?.firstOrNull { it.id == newAddressId }
        if (shop == null) {
            view?.showNotServed()
            return
        }
        this.address = address
        setAddress(shop, "delivery", !hasShortRemainders(shop.id))
    }

    /**
     * Keeps the shop and the delivery type; for pickup the shop is the order's address. When some
     * products are short there, the cart keeps only what the shop has.
     */
    fun setAddress(address: ProviderAddress, deliveryType: String, isAvailable: Boolean) {
        order.deliveryType = deliveryType
        preferencesHelper.saveText("shop_delivery_type_$tariffId", deliveryType)
        preferencesHelper.saveText("shop_provider_address_$tariffId", address.id)
        if (deliveryType != "delivery") this.address = providerAddressToAddressMapper.responseToCached(address)
        preferencesHelper.saveText("shop_delivery_address_$tariffId", Gson().toJson(this.address))
        if (!isAvailable) {
            val here = stock[address.id].orEmpty()
            shopRepository.setCartList(tariffId, getCartList(tariffId)
                .onEach { item -> here[item.productId]?.let { item.quantity = min(item.quantity, it) } }
                .filter { it.quantity > 0 })
            view?.showCartTrimmed()
        }
        scope.launch { showChoice(address.id) }
    }

    /** Shows the address and the catalog's stock at the shop, reloading the catalog there. */
    private suspend fun showChoice(shopId: String) {
        view?.showAddress(order.deliveryType, address)
        val providerId = provider?.id ?: return
        if (shopRepository.catalogRequest(providerId, shopId, tariffId) is RequestResult.Success) {
            view?.showStock(shopRepository.products.map { it.name to shopRepository.getRemainder(it.productId) })
        }
    }
}
