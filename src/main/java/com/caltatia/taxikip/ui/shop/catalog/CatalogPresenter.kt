package com.caltatia.taxikip.ui.shop.catalog

import android.content.Context
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.model.shop.CategoryTitle
import com.caltatia.taxikip.data.model.shop.Product
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.model.shop.Section
import com.caltatia.taxikip.data.model.shop.filter.Property
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.util.ErrorUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * A provider's catalog and the cart of the shop tariff it belongs to. The cart is kept in
 * ShopRepository; every change is sent to the server (shop/cart), the latest one only.
 */
class CatalogPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val shopRepository: ShopRepository
) : MvpPresenter<CatalogView>() {

    lateinit var profile: Profile
    lateinit var order: Order
    lateinit var tariff: Tariff
    var shopProvider: Provider? = null

    /** Section titles, each followed by its products; the adapter shows this list. */
    val productList = mutableListOf<IHasId>()

    /** The sections that have products to show; the same list object stays with the adapter. */
    val sectionList = mutableListOf<Section>()
    var selectedCategoryId: String? = null
    var propertyList: List<Property> = emptyList()
        private set

    private lateinit var providerId: String
    private var sectionId: String? = null
    private var cartJob: Job? = null

    /**
     * The tariff is the shop tariff of the provider (the order's, when the order being prepared
     * has it). A sectionId shows that section only; badges and other view types are not in the
     * server's catalog, so badgeId, badgeName and viewType change nothing.
     */
    fun init(providerId: String, sectionId: String?, badgeId: String?, badgeName: String, viewType: String) {
        this.providerId = providerId
        this.sectionId = sectionId
        profile = profileRepository.profile
        val tempOrder = orderRepository.getTempOrder()
        val tariffs = tenantRepository.getTariffList()
            .filter { it.tariffType == Tariff.TARIFF_TYPE_SHOP && it.providerId == providerId }
        tariff = tariffs.firstOrNull { it.tariffId == tempOrder?.tariffId } ?: tariffs.firstOrNull()
            ?: Tariff(tariffType = Tariff.TARIFF_TYPE_SHOP, providerId = providerId)
        order = tempOrder?.takeIf { it.tariffId == tariff.tariffId }
            ?: Order("temp").apply { tariffId = tariff.tariffId }

        viewState.showScreenState(ScreenState.Loading)
        presenterScope.launch {
            val provider = shopRepository.getProvider(providerId)
                ?: when (val result = shopRepository.providerListRequest(profile, tariff.tariffId, providerId)) {
                    is RequestResult.Success -> result.data.firstOrNull()
                    is RequestResult.Warning -> return@launch showError(ErrorUtils.getErrorDescription(result.info))
                    is RequestResult.Error -> return@launch showError(ErrorUtils.getErrorDescription(result.throwable))
                }
                ?: return@launch showError(R.string.error_unknown)
            when (val result = shopRepository.catalogRequest(providerId, "", tariff.tariffId)) {
                is RequestResult.Success -> {
                    shopProvider = provider
                    propertyList = shopRepository.properties
                    viewState.showProviderId(providerId)
                    viewState.setToolbarText(provider.name)
                    viewState.showFilterButton(propertyList.isNotEmpty())
                    showProducts(shopRepository.products)
                    viewState.pushFirebaseEvent("shop_catalog", mapOf("provider_id" to providerId))
                }
                is RequestResult.Warning -> showError(ErrorUtils.getErrorDescription(result.info))
                is RequestResult.Error -> showError(ErrorUtils.getErrorDescription(result.throwable))
            }
        }
    }

    private fun showError(text: Int) = viewState.showScreenState(ScreenState.Error(context.getString(text)))

    /**
     * Fills sectionList and productList with the sections that have products, the first
     * one checked, and takes the counts from the cart.
     */
    private fun showProducts(products: List<Product>) {
        products.forEach { it.count = getProductCount(it.productId) }
        val sections = shopRepository.sections
            .filter { section -> (sectionId == null || section.sectionId == sectionId) && products.any { it.sectionId == section.sectionId } }
            .onEach { it.isChecked = false }
        sections.firstOrNull()?.isChecked = true
        sectionList.clear()
        sectionList.addAll(sections)
        productList.clear()
        sections.forEach { section ->
            productList.add(CategoryTitle(section.sectionId, section.name))
            productList.addAll(products.filter { it.sectionId == section.sectionId })
        }
        viewState.showScreenState(ScreenState.Success())
        viewState.showSectionList(sectionList, productList)
    }

    /** Shows the products that have every property of the list (all of them for an empty list). */
    fun prepareFilteredProductList(list: List<Property>) {
        val ids = list.map { it.propertyId }
        showProducts(shopRepository.products.filter { it.propertyIds.containsAll(ids) })
    }

    fun getCartList(tariffId: String): List<CartItem> = shopRepository.getCartList(tariffId)

    fun getCartItem(productId: String): CartItem? = getCartList(tariff.tariffId).firstOrNull { it.productId == productId }

    fun getProductCount(productId: String): Int =
        getCartList(tariff.tariffId).filter { it.productId == productId }.sumOf { it.quantity }

    fun findCutlery(tariffId: String): CartItem? = getCartList(tariffId).firstOrNull { it.productId == CUTLERY_PRODUCT_ID }

    /** True when the tariff's cart holds no products of another provider. */
    fun isSameProvider(providerId: String, tariffId: String): Boolean =
        getCartList(tariffId).all { it.providerId == providerId }

    /** Stock is not limited when the catalog does not count it (no remainder). */
    fun isRemaindersAvailable(product: Product): Boolean =
        shopRepository.getRemainder(product.productId)?.let { product.count < it } ?: true

    fun isProductInStock(product: Product): Boolean =
        shopRepository.getRemainder(product.productId)?.let { it > 0 } ?: true

    /** Stores the tariff's cart and sends it to the server, dropping a send still under way. */
    fun setCartList(list: MutableList<CartItem>) {
        shopRepository.setCartList(tariff.tariffId, list)
        cartJob?.cancel()
        cartJob = presenterScope.launch {
            when (val result = shopRepository.cartRequest(profile, tariff.tariffId, providerId)) {
                is RequestResult.Warning -> viewState.showScreenState(
                    ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(result.info))))
                is RequestResult.Error -> viewState.showScreenState(
                    ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(result.throwable))))
                else -> Unit
            }
        }
    }

    /** Adds or takes one unit; a count that comes to 0 leaves the cart. */
    fun updateQuantity(product: Product, increase: Boolean) {
        val cart = getCartList(tariff.tariffId).toMutableList()
        val item = cart.firstOrNull { it.productId == product.productId }
            ?: return if (increase) insertCartItemFromCatalog(product) else Unit
        item.quantity += if (increase) 1 else -1
        if (item.quantity <= 0) cart.remove(item)
        updateCart(product, cart)
    }

    fun deleteCartItem(product: Product) {
        updateCart(product, getCartList(tariff.tariffId).filter { it.productId != product.productId }.toMutableList())
    }

    fun insertCartItemFromCatalog(product: Product) {
        val item = CartItem(product.productId, product.typeId, product.name, "", emptyList(), 1, product.price,
            product.providerId ?: providerId)
        updateCart(product, (getCartList(tariff.tariffId) + item).toMutableList())
    }

    private fun updateCart(product: Product, cart: MutableList<CartItem>) {
        setCartList(cart)
        product.count = getProductCount(product.productId)
        viewState.showUpdatedProduct(product)
    }

    /** Empties the tariff's cart; the catalog's counts go to 0. */
    fun clearCart(tariffId: String) {
        shopRepository.clearCart(tariffId)
        shopRepository.products.forEach { it.count = 0 }
        if (tariffId == tariff.tariffId) setCartList(mutableListOf())
    }

    fun checkToolbarText() {
        shopProvider?.let { viewState.setToolbarText(it.name) }
    }

    companion object {
        /** The cart item of the cutlery a provider adds to an order. */
        const val CUTLERY_PRODUCT_ID = "cutlery"
    }
}
