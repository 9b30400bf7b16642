package com.caltatia.taxikip.data.repository.order

import android.content.Context
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Passenger
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.model.tariff.TariffOption
import com.caltatia.taxikip.data.network.ApiClient
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.ResponseError
import com.caltatia.taxikip.data.network.response.CostingOrderResponse
import com.caltatia.taxikip.data.network.response.boats.BoatItem
import com.caltatia.taxikip.data.network.response.boats.PierItem
import com.caltatia.taxikip.data.network.response.order.ChatMessageListResponse
import com.caltatia.taxikip.data.network.response.order.OrderListResponse
import com.caltatia.taxikip.data.network.response.order.PrepareOrderResponse
import com.caltatia.taxikip.data.repository.BaseRepository
import com.caltatia.taxikip.data.repository.apiGson
import com.caltatia.taxikip.data.repository.deliver
import com.caltatia.taxikip.data.repository.result
import com.caltatia.taxikip.data.repository.toCartJson
import com.caltatia.taxikip.data.repository.toParams
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.data.storage.mappers.order.OrderInfoToOrderMapper
import com.caltatia.taxikip.data.storage.mappers.order.OrderListItemToOrderMapper
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

/**
 * Orders with their addresses and passengers, kept in memory under local ids (Order.id, from 1),
 * and the order requests.
 *
 * Active orders: refreshActiveOrders asks the server for the client's unfinished orders and
 * stores them; the launcher awaits it before it shows the main screen. getActiveOrderList() then
 * gives those orders, less the ones that have since become completed or rejected here.
 */
class OrderRepository(
    private val apiClient: ApiClient,
    private val tenantRepository: TenantRepository,
    private val orderListItemToOrderMapper: OrderListItemToOrderMapper,
    private val orderInfoToOrderMapper: OrderInfoToOrderMapper
) : BaseRepository {

    private val orders = CopyOnWriteArrayList<Order>()
    private val addresses = ConcurrentHashMap<Int, List<Address>>()
    private val lastAddresses = ConcurrentHashMap<Int, Address>()
    private val passengers = ConcurrentHashMap<String, Passenger>()
    private var activeOrderIds: Set<String> = emptySet()
    private var lastId = 0
    private var costingJob: Job? = null
    private var boats: List<BoatItem> = emptyList()
    private var piers: List<PierItem> = emptyList()
    private val disposables = CompositeDisposable()

    //region storage
    /** The order being prepared on the main screen. */
    fun getTempOrder(): Order? = orders.firstOrNull { it.status == "temp" }

    fun getActiveOrderList(): List<Order> =
        orders.filter { it.orderId in activeOrderIds && it.status != "completed" && it.status != "rejected" }

    fun getActiveOrder(): Order? = getActiveOrderList().firstOrNull()

    /** Stores the order under a new local id and returns that id. */
    @Synchronized
    fun insertOrder(order: Order): Int {
        order.id = ++lastId
        orders.add(order)
        return order.id
    }

    fun getOrder(id: Int): Order? = orders.firstOrNull { it.id == id }

    /** The stored order with this server id. */
    fun getOrder(orderId: String): Order? = orders.lastOrNull { orderId.isNotEmpty() && it.orderId == orderId }

    /**
     * Replaces the stored order with the same local id. An order without one replaces the order
     * with its server id, or is inserted. The stored passenger becomes the order's, or is removed.
     */
    fun updateOrder(order: Order) {
        if (order.id == 0) order.id = getOrder(order.orderId)?.id ?: insertOrder(order)
        val index = orders.indexOfFirst { it.id == order.id }
        if (index >= 0) orders[index] = order
        order.passenger?.let { passengers[order.orderId] = it } ?: passengers.remove(order.orderId)
    }

    /** Sets the status of the stored orders with this server id; returns how many there were. */
    fun setOrderStatus(orderId: String, status: String): Int =
        orders.filter { it.orderId == orderId }.onEach { it.status = status }.size

    fun setOrderComment(id: Int, comment: String) {
        getOrder(id)?.comment = comment
    }

    fun setOrderPromo(id: Int, promo: String) {
        getOrder(id)?.promo = promo
    }

    fun getAddresses(orderId: Int): List<Address> = addresses[orderId] ?: emptyList()

    /** The stored points carry the order's id, as rows of an order's address table would. */
    fun updateAddressList(list: List<Address>, orderId: Int) {
        list.forEach { it.orderId = orderId }
        addresses[orderId] = list.toList()
    }

    /**
     * Stores one point of the order address.orderId at address.position (a position past the end
     * appends it), as the map pick does; getLastAddress then gives it.
     */
    fun insertAddress(address: Address) {
        val list = getAddresses(address.orderId).toMutableList()
        if (address.position < list.size) list[address.position] = address else list.add(address)
        addresses[address.orderId] = list
        lastAddresses[address.orderId] = address
    }

    /** The point last stored with insertAddress for the order. */
    fun getLastAddress(id: Int): Address? = lastAddresses[id]

    /** Passengers are kept by the server id of their order ("" for the order being prepared). */
    fun getPassenger(orderId: String): Passenger? = passengers[orderId]

    fun insertPassenger(passenger: Passenger) {
        passengers[passenger.orderId] = passenger
    }

    /** The required options of the list that are not chosen. */
    fun checkRequiredOptions(options: List<TariffOption>?): List<TariffOption> =
        options.orEmpty().filter { it.isRequired && it.count == 0 }
    //endregion

    //region requests
    /**
     * Fetches the client's active orders (see the class comment); each is stored, a known one
     * replaced, and its addresses kept.
     */
    suspend fun refreshActiveOrders(profile: Profile): RequestResult<OrderListResponse> {
        val result = apiClient.service.activeOrders(profile.clientId, profile.phone).result()
        if (result is RequestResult.Success) {
            activeOrderIds = result.data.result.map { item ->
                orderListItemToOrderMapper.responseToCached(item)
                    .also { updateOrder(it) }
                    .also { updateAddressList(it.addresses, it.id) }
                    .orderId
            }.toSet()
        }
        return result
    }

    /**
     * Creates the order on the server; onSuccess(CreateOrderResult). The shop and boat arguments
     * are null for a taxi order; orderType null means TAXI_OFFERED with a price, else TAXI.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createOrderRequest(
        context: Context,
        order: Order,
        cartList: List<CartItem>?,
        profile: Profile,
        tariff: Tariff,
        addresses: MutableList<Address>,
        deliveryType: String?,
        requirePayment: Boolean,
        passenger: Passenger?,
        intervalId: String?,
        bonus: String?,
        providerAddressId: String?,
        boatId: String?,
        quantity: String?,
        orderType: String?,
        price: String?,
        listener: RequestCallbackListener
    ) {
        val params = orderParams(profile, order, addresses, passenger, cartList) + mapOf(
            "tariff_id" to tariff.tariffId,
            "order_type" to (orderType ?: if (price != null) "TAXI_OFFERED" else "TAXI"),
            "require_payment" to if (requirePayment) "1" else "0",
            "delivery_type" to (deliveryType ?: ""),
            "interval_id" to (intervalId ?: ""),
            "bonus" to (bonus ?: ""),
            "provider_address_id" to (providerAddressId ?: ""),
            "boat_id" to (boatId ?: ""),
            "quantity" to (quantity ?: ""),
            "price" to (price ?: "")
        )
        apiClient.service.createOrder(params).deliver(listener, disposables) { response ->
            response.result?.let { listener.onSuccess(it) } ?: listener.onError(ResponseError("EMPTY_RESULT"))
        }
    }

    /** The price of the order as it would be created now (with its promo code's verdict). */
    @Suppress("UNUSED_PARAMETER")
    suspend fun orderPriceRequest(
        context: Context,
        order: Order,
        cartList: List<CartItem>?,
        profile: Profile,
        addresses: List<Address>,
        passenger: Passenger?
    ): RequestResult<PrepareOrderResponse> =
        apiClient.service.orderPrice(orderParams(profile, order, addresses, passenger, cartList)).result()

    /**
     * Gets the order's info; onSuccess(OrderInfo). isRepeat sends the request once more after a
     * failed try; with storeOrder an order not stored yet is stored from the answer.
     */
    fun requestOrderInfo(
        profile: Profile,
        isRepeat: Boolean,
        storeOrder: Boolean = false,
        orderId: String,
        orderType: String,
        listener: RequestCallbackListener
    ) {
        apiClient.service.orderInfo(profile.clientId, orderId, orderType)
            .retry(if (isRepeat) 1L else 0L)
            .deliver(listener, disposables) { response ->
                val info = response.result?.orderInfo
                    ?: return@deliver listener.onError(ResponseError("EMPTY_RESULT"))
                if (storeOrder && getOrder(orderId) == null) {
                    orderInfoToOrderMapper.responseToCached(info).also { updateOrder(it) }
                        .also { updateAddressList(it.addresses, it.id) }
                }
                listener.onSuccess(info)
            }
    }

    /**
     * Prices the route for every tariff at once. cancelCostingOrderRequest cancels the coroutine
     * that awaits it.
     */
    suspend fun costingOrderRequest(
        profile: Profile,
        order: Order,
        addresses: List<Address>,
        tariffs: List<Tariff>,
        options: List<TariffOption>
    ): RequestResult<CostingOrderResponse> {
        costingJob = coroutineContext[Job]
        val params = orderParams(profile, order, addresses, order.passenger, null) +
            mapOf("tariff_ids" to tariffs.joinToString(",") { it.tariffId }, "options" to optionsJson(options))
        return apiClient.service.costing(params).result()
    }

    fun cancelCostingOrderRequest() {
        costingJob?.cancel()
    }

    /** onSuccess(1) when the server took the tip. */
    fun sendTipForWorker(profile: Profile, orderId: String, type: String, value: String, listener: RequestCallbackListener) {
        apiClient.service.tips(profile.clientId, orderId, type, value)
            .deliver(listener, disposables) { listener.onSuccess(it.result ?: 0) }
    }

    /** onSuccess(1) when the order is rejected. */
    fun rejectOrder(profile: Profile, statusId: String, comment: String, orderId: String, listener: RequestCallbackListener) {
        apiClient.service.rejectOrder(profile.clientId, orderId, statusId, comment)
            .deliver(listener, disposables) { listener.onSuccess(it.result ?: 0) }
    }

    suspend fun chatMessagesRequest(orderId: String): RequestResult<ChatMessageListResponse> =
        apiClient.service.chatMessages(orderId).result()

    /** Sends a message to the order's chat; the answer holds the whole chat. */
    suspend fun sendChatMessage(profile: Profile, orderId: String, text: String): RequestResult<ChatMessageListResponse> =
        apiClient.service.sendChatMessage(profile.clientId, orderId, text).result()

    /** The boats of a boat tariff, kept for getBoat. */
    suspend fun boatListRequest(tariffId: String): RequestResult<List<BoatItem>> =
        when (val result = apiClient.service.boats(tariffId).result()) {
            is RequestResult.Success -> RequestResult.Success(result.data.result.also { boats = it })
            is RequestResult.Warning -> result
            is RequestResult.Error -> result
        }

    fun getBoat(boatId: String): BoatItem? = boats.firstOrNull { it.boatId == boatId }

    /** The piers of the profile's city, kept for getPier. */
    suspend fun pierListRequest(profile: Profile): RequestResult<List<PierItem>> =
        when (val result = apiClient.service.piers(profile.cityId).result()) {
            is RequestResult.Success -> RequestResult.Success(result.data.result.also { piers = it })
            is RequestResult.Warning -> result
            is RequestResult.Error -> result
        }

    /** The pier, asking the server for the city's piers when it is not known yet. */
    suspend fun getPier(profile: Profile, pierId: String): PierItem? = piers.firstOrNull { it.pierId == pierId }
        ?: pierListRequest(profile).let { piers.firstOrNull { it.pierId == pierId } }
    //endregion

    override fun dispose() {
        disposables.clear()
    }

    /**
     * The order keys of ApiService's order calls; the tariff's chosen options come from the
     * tenant repository.
     */
    private fun orderParams(
        profile: Profile,
        order: Order,
        addresses: List<Address>,
        passenger: Passenger?,
        cartList: List<CartItem>?
    ): Map<String, String> = mapOf(
        "city_id" to profile.cityId,
        "client_id" to profile.clientId,
        "phone" to profile.phone,
        "tariff_id" to order.tariffId,
        "order_type" to (order.orderType ?: "TAXI"),
        "order_time" to order.orderTime,
        "comment" to order.comment,
        "payment_type" to profile.paymentType,
        "promo" to (order.promo ?: ""),
        "uuid" to order.uuid,
        "passenger_name" to (passenger?.name ?: ""),
        "passenger_phone" to (passenger?.phone ?: ""),
        "address" to apiGson.toJson(addresses.map { it.toParams() }),
        "options" to optionsJson(tenantRepository.getSelectedTariffOptionList(order.tariffId)),
        "cart" to cartList.orEmpty().toCartJson(),
        "delivery_type" to (order.deliveryType ?: "")
    )

    private fun optionsJson(options: List<TariffOption>) =
        apiGson.toJson(options.filter { it.count > 0 }.map { mapOf("option_id" to it.optionId, "count" to it.count) })
}
