package com.caltatia.taxikip.data.repository

import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.model.shop.OrderTimeInterval
import com.caltatia.taxikip.data.model.shop.Product
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.model.shop.Section
import com.caltatia.taxikip.data.model.shop.filter.Property
import com.caltatia.taxikip.data.network.ApiClient
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.response.profile.ClientBalancesResponse
import com.caltatia.taxikip.data.network.response.shop.CatalogResponse
import com.caltatia.taxikip.data.storage.mappers.order.TimeIntervalToOrderTimeIntervalMapper
import com.caltatia.taxikip.data.storage.mappers.shop.CartResponseItemToCartItemMapper
import com.caltatia.taxikip.data.storage.mappers.shop.ProviderItemToProviderMapper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The shop: providers and the catalog last loaded, kept in memory, and one cart per shop tariff.
 */
class ShopRepository(
    private val apiClient: ApiClient,
    private val providerItemToProviderMapper: ProviderItemToProviderMapper,
    private val cartResponseItemToCartItemMapper: CartResponseItemToCartItemMapper,
    private val timeIntervalToOrderTimeIntervalMapper: TimeIntervalToOrderTimeIntervalMapper
) {

    private val providers = CopyOnWriteArrayList<Provider>()
    private val carts = ConcurrentHashMap<String, List<CartItem>>()
    private var remainders: Map<String, Int?> = emptyMap()

    /** The sections, products and filter properties of the catalog last loaded. */
    var sections: List<Section> = emptyList()
        private set
    var products: List<Product> = emptyList()
        private set
    var properties: List<Property> = emptyList()
        private set

    fun getProvider(providerId: String): Provider? = providers.firstOrNull { it.id == providerId }

    /** The stored provider, else the one the server lists under that id; null when neither has it. */
    suspend fun provider(profile: Profile, providerId: String): Provider? = getProvider(providerId)
        ?: (providerListRequest(profile, "", providerId) as? RequestResult.Success)?.data?.firstOrNull()

    /**
     * Loads the providers of a shop tariff, or the one provider asked for, with their addresses,
     * and keeps them for getProvider.
     */
    suspend fun providerListRequest(profile: Profile, tariffId: String, providerId: String = ""): RequestResult<List<Provider>> =
        when (val result = apiClient.service.providers(profile.cityId, tariffId, providerId).result()) {
            is RequestResult.Success -> {
                providerItemToProviderMapper.cityId = profile.cityId
                val list = providerItemToProviderMapper.responseToCachedList(result.data.result)
                providers.removeAll { old -> list.any { it.id == old.id } }
                providers.addAll(list)
                RequestResult.Success(list)
            }
            is RequestResult.Warning -> result
            is RequestResult.Error -> result
        }

    /**
     * Loads the provider's catalog into sections, products and properties; the stock counts are
     * those at addressId when given. Product counts are taken from the tariff's cart.
     */
    suspend fun catalogRequest(providerId: String, addressId: String, tariffId: String): RequestResult<CatalogResponse> {
        val result = apiClient.service.catalog(providerId, addressId).result()
        if (result is RequestResult.Success) {
            val catalog = result.data.result
            val cart = getCartList(tariffId)
            sections = catalog?.sections.orEmpty().map { Section(it.sectionId, it.name) }
            products = catalog?.products.orEmpty().map { item ->
                with(item) { Product(productId, name, providerId, sectionId, typeId, price, image, propertyIds) }
                    .apply { count = cart.filter { it.productId == productId }.sumOf { it.quantity ?: 0 } }
            }
            properties = catalog?.properties.orEmpty().map { Property(it.propertyId, it.name) }
            remainders = catalog?.products.orEmpty().associate { it.productId to it.remainder }
        }
        return result
    }

    /** The stock of the product at the catalog's address; null when it is not counted. */
    fun getRemainder(productId: String): Int? = remainders[productId]

    fun getCartList(tariffId: String): List<CartItem> = carts[tariffId] ?: emptyList()

    fun setCartList(tariffId: String, cartList: List<CartItem>) {
        carts[tariffId] = cartList.toList()
    }

    fun clearCart(tariffId: String) {
        carts.remove(tariffId)
    }

    /**
     * Sends the tariff's cart to the server and keeps the cart as the server priced it.
     */
    suspend fun cartRequest(profile: Profile, tariffId: String, providerId: String): RequestResult<List<CartItem>> {
        return when (val result = apiClient.service.cart(profile.clientId, providerId, getCartList(tariffId).toCartJson()).result()) {
            is RequestResult.Success ->
                RequestResult.Success(cartResponseItemToCartItemMapper.responseToCachedList(result.data.result)
                    .also { setCartList(tariffId, it) })
            is RequestResult.Warning -> result
            is RequestResult.Error -> result
        }
    }

    /** The provider's delivery intervals on the date, "dd.MM.yyyy". */
    suspend fun intervalListRequest(profile: Profile, providerId: String, date: String): RequestResult<List<OrderTimeInterval>> =
        when (val result = apiClient.service.intervals(providerId, profile.cityId, date).result()) {
            is RequestResult.Success ->
                RequestResult.Success(timeIntervalToOrderTimeIntervalMapper.responseToCachedList(result.data.result))
            is RequestResult.Warning -> result
            is RequestResult.Error -> result
        }

    suspend fun bonusRequest(profile: Profile): RequestResult<ClientBalancesResponse> =
        apiClient.service.bonuses(profile.clientId, profile.cityId).result()
}
