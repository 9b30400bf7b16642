/*
 * Keeps one working Order, its address list and the chosen tariff and tariff group for the taxi
 * main screen, and turns repository and network results into MainView calls. Most requests run in
 * presenterScope on the IO dispatcher and switch to UI with withContext before touching viewState.
 * A usual flow: checkOrderAndAddress or prepareTempOrder sets up the order; getTariffListRequest
 * caches tariffs and chains into getTariffGroupListRequest and refreshTariffList; updateAddresses
 * saves the route and triggers costingRequest to price the tariffs; createOrder sends the order
 * and hands it to startTracking. The lateinit order must be set before any method that reads it.
 * Fields such as tariff, addressList and tariffList are read and written both from IO coroutines
 * and from main-thread callbacks.
 */
package com.caltatia.taxikip.ui.main.taxi.fragments

import android.content.Context
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.PreferencesHelper
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Car
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Passenger
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.model.tariff.TariffGroup
import com.caltatia.taxikip.data.model.tenant.City
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.network.RequestGeoResult
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.RequestStatusListener
import com.caltatia.taxikip.data.network.ResponseError
import com.caltatia.taxikip.data.network.response.geo.ReverseItem
import com.caltatia.taxikip.data.network.response.order.CreateOrderResult
import com.caltatia.taxikip.data.network.response.order.OrderInfo
import com.caltatia.taxikip.data.repository.GeoRepository
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.data.storage.mappers.CarItemToCarMapper
import com.caltatia.taxikip.data.storage.mappers.order.AddressItemToAddressMapper
import com.caltatia.taxikip.data.storage.mappers.tariff.TariffGroupResponseToTariffGroupMapper
import com.caltatia.taxikip.data.storage.mappers.tariff.TariffResponseToTariffMapper
import com.caltatia.taxikip.ui.main.taxi.list.ChooseDestinationButton
import com.caltatia.taxikip.ui.payment.PaymentDialog
import com.caltatia.taxikip.util.AnalyticsHelper
import com.caltatia.taxikip.util.ErrorUtils
import com.caltatia.taxikip.util.RoundUtils
import com.caltatia.taxikip.util.business.BusinessUtils
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import moxy.MvpPresenter
import moxy.presenterScope
import timber.log.Timber

/**
 * Both dispatchers are constructor parameters, so every coroutine here runs on whatever pair is
 * passed; they default to Dispatchers.IO and Dispatchers.Main.
 */
class MainPresenter(
    internal val context: Context,
    private val carItemToCarMapper: CarItemToCarMapper,
    internal val geoRepository: GeoRepository,
    internal val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository,
    private val preferencesHelper: PreferencesHelper,
    private val tariffResponseToTariffMapper: TariffResponseToTariffMapper,
    internal val tenantRepository: TenantRepository,
    private val addressItemToAddressMapper: AddressItemToAddressMapper,
    private val tariffGroupResponseToTariffGroupMapper: TariffGroupResponseToTariffGroupMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    internal val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<MainView>() {

    /**
     * Stays null until checkProfileUpdates or refreshProfile runs. While it is null,
     * requestReverse, getCarsRequest, orderPriceRequest and getTariffListRequest return without
     * doing anything. createOrder and requestOrderInfo use profile!! and throw instead.
     */
    var profile: Profile? = null
    /**
     * Set by checkOrderAndAddress or prepareTempOrder. Reading it earlier, as createOrder or the
     * reverse-geocoding callbacks do, throws UninitializedPropertyAccessException.
     */
    lateinit var order: Order
    /**
     * Starts as a single loading entry, so the size <= 1 checks in requestReverse, getCarsRequest
     * and the cost requests treat it as a one-address route. requestReverse replaces index 0 in
     * place.
     */
    var addressList: List<Address> = arrayListOf(Address(true, "FAKE", context.getString(R.string.loading)))
    /**
     * Set by updateMarker and drawn again by checkOrderAndAddress after a city switch.
     */
    private var marker: Pair<Boolean, Pair<Boolean, String>>? = null
    /**
     * Cancelled before each new orderPriceRequest, so only the latest price request can write
     * tariff prices.
     */
    private var orderPriceJob: Job? = null
    /**
     * Cancelled in requestCarDistance before a new CarDistanceAction starts, so an older delayed
     * distance request cannot overwrite a newer one.
     */
    private var distanceMatrixJob: Job? = null
    var tariff: Tariff? = null
    var tariffGroup: TariffGroup? = null
    private var currentCity: City? = null
    /**
     * checkOrderAndAddress reads the tariff from the database only when this job exists and is no
     * longer active.
     */
    internal var tariffListJob: Job? = null
    /**
     * Full mapped list from the last successful tariff request, with no group or client-type
     * filter. costingRequest walks it to store prices per tariff id.
     */
    private var tariffResList: List<Tariff> = emptyList()
    /**
     * Four placeholder tariffs until handleTariffList replaces them. orderPriceRequest sets
     * selection and prices by index into this list.
     */
    var tariffList: List<Tariff> = List(4) { Tariff.createFakeInstance() }
    /**
     * Pairs of (selected flag, group). getTariffGroupListRequest rebuilds the list and
     * onTariffGroupSelected rewrites the flags.
     */
    var tariffGroupList: MutableList<Pair<Boolean, TariffGroup>> = arrayListOf()

    /**
     * checkProfileUpdates runs before viewState.init(). Because profile is still null on the first
     * attach, it takes its first-load branch, restarts the map and does not request tariffs.
     */
    override fun onFirstViewAttach() {
        checkProfileUpdates()
        viewState.init()
    }

    fun fetchProfile(): Profile = profileRepository.profile

    /**
     * Returns null when no tariff is selected, otherwise a mutable copy of that tariff's option
     * list from the repository.
     */
    private fun getOptions() = tariff?.tariffId?.let { tenantRepository.getTariffOptionList(it).toMutableList() }

    /**
     * Stores the given city and reports whether it differs by equals from the previous one.
     * currentCity starts null, so the first non-null city returns true. Passing the same city
     * twice gives true and then false.
     */
    fun isCityChanged(city: City?): Boolean {
        val diff = city != currentCity
        currentCity = city
        return diff
    }

    /**
     * Compares the stored profile with a fresh read from the repository. A map change restarts the
     * map; otherwise checkMapController runs. A change in name, clientType or authorized
     * re-requests tariffs; handleTariffList filters tariffs by clientType.
     */
    fun checkProfileUpdates() {
        val newProfile = fetchProfile()

        val oldProfile = profile
        // Must be assigned before the comparison below, because getTariffListRequest reads
        // this.profile and needs the new one.
        profile = newProfile

        if (oldProfile != null) {
            if (oldProfile.map != newProfile.map) {
                viewState.restartMap(newProfile.map)
            } else {
                viewState.checkMapController(newProfile.map)
            }

            if (oldProfile.name != newProfile.name
                || oldProfile.clientType != newProfile.clientType
                || oldProfile.authorized != newProfile.authorized
            ) {
                getTariffListRequest()
            }
        } else {
            // On the first call there is no old profile to compare, so the map is restarted
            // unconditionally and the tariff list is not requested from here.
            viewState.restartMap(newProfile.map)
        }

        viewState.showProfile(newProfile)
    }

    /**
     * Has three outcomes. With exactly one active order and withActiveOrder true, that order goes
     * to tracking. Otherwise an existing temp order is restored into the view. With no temp order,
     * a new one is created.
     */
    fun checkOrderAndAddress(withActiveOrder: Boolean) {
        val tempOrder = orderRepository.getTempOrder()
        // Zero active orders, two or more, or withActiveOrder false all fall through to the
        // temp-order branch.
        if (orderRepository.getActiveOrderList().size == 1 && withActiveOrder) {
            orderRepository.getActiveOrder()?.let { activeOrder ->
                order = activeOrder
                // The tracking type is "TAXI_OFFERED" only for a TAXI_OFFERED order whose status
                // is "new". The same order with status "assigned" is passed as "TAXI", and a
                // "SHOP" order keeps "SHOP".
                viewState.startTracking(
                    activeOrder.orderId,
                    activeOrder.orderNumber,
                    if (activeOrder.orderType == "TAXI_OFFERED" && activeOrder.status == "new") {
                        "TAXI_OFFERED"
                    } else {
                        if (activeOrder.orderType == "SHOP") {
                            "SHOP"
                        } else {
                            "TAXI"
                        }
                    },
                    activeOrder.status,
                    null
                )
            }
        } else {
            if (tempOrder != null) {
                order = tempOrder

                // If no tariff job has been launched yet, or one is still running, the current
                // tariff is kept as it is.
                if (tariffListJob != null && tariffListJob?.isActive != true) {
                    tariff = tenantRepository.getTariff(order.tariffId)
                }
                // Addresses are stored under the local row id order.id, not the server orderId.
                addressList = orderRepository.getAddresses(order.id)
                val firstAddress = if (addressList.isNotEmpty()) addressList[0] else null

                // When the stored route starts in another city, the profile's city is switched on
                // IO first, then the map and placemarker are redrawn on UI. If profile is null
                // this comparison is true, but updateProfileCityId returns at once and only the
                // map calls run.
                if (firstAddress != null && profile?.cityId != firstAddress.cityId) {
                    presenterScope.launch(IO) {
                        updateProfileCityId(firstAddress.cityId)

                        withContext(UI) {
                            viewState.showMapOn()

                            viewState.showPlacemarker(firstLoad = false, cameraLocation = true)

                            // Redraws the marker state last saved by updateMarker.
                            viewState.showPlacemarker(marker, false)
                        }
                    }
                }

                tariff?.tariffId?.let { tariffId ->
                    val selectedOptionList = tenantRepository.getSelectedTariffOptionList(tariffId)
                    // First flag: the tariff has options at all. Second flag: at least one option
                    // is currently selected for it.
                    viewState.showTariffOptionsAllowed(
                        tariff?.optionList?.isNotEmpty() ?: false,
                        selectedOptionList.isNotEmpty()
                    )
                }

                // Passengers are looked up by the server orderId, the same key
                // updateOrderPassenger uses when inserting.
                order.passenger = orderRepository.getPassenger(order.orderId)
                viewState.showOrder(order)

                // An empty stored list is swapped for the loading entry, so showAddressList never
                // gets an empty list from this path.
                val fakeAddressListForInitViewPager =
                    addressList.ifEmpty {
                        listOf(Address(true, "FAKE", context.getString(R.string.loading)))
                    }

                viewState.showAddressList(fakeAddressListForInitViewPager, true)
            } else {
                prepareTempOrder()
            }
        }
    }

    /**
     * Does nothing when a temp order already exists. Otherwise it inserts Order("temp"), reads it
     * back, gives it a random uuid, and preselects the first cached tariff when the cache has any.
     */
    fun prepareTempOrder() {
        if (orderRepository.getTempOrder() === null) {
            viewState.showCurrentLocation()

            // insertOrder's return value is the key for getOrder; !! throws if the row cannot be
            // read back.
            val order = orderRepository.insertOrder(Order("temp")).let {
                orderRepository.getOrder(it)
            }!!

            order.uuid = UUID.randomUUID().toString()

            val tariffList = tenantRepository.getTariffList()

            if (tariffList.isNotEmpty()) {
                Timber.w("Tariff list from database is filled! Check this pls")

                // The first cached tariff is flagged selected and copied into the order. With an
                // empty cache the order has no tariff fields and this.tariff stays unchanged.
                tariffList[0].let { tariff ->
                    tariff.isSelected = true
                    order.apply {
                        tariffId = tariff.tariffId
                        tariffName = tariff.name
                    }

                    this.tariff = tariff
                }
            } else {
                Timber.e("Tariff list from database is empty")
            }

            // The field is assigned only after the tariff fields are filled, and updateOrder then
            // both persists it and shows it.
            this.order = order

            updateOrder(order)
        }
    }

    /**
     * The time string is stored as given, with no parsing or checks, and persisted through
     * updateOrder.
     */
    fun prepareOrderTime(orderTime: String) {
        order.orderTime = orderTime
        updateOrder(order)
    }

    fun refreshProfile() {
        profile = fetchProfile()
    }

    /**
     * Only sets the flag on the given tariff; other tariffs' flags are not cleared here. The rest
     * of the selection work runs in TariffSelectedAction on IO.
     */
    fun onTariffSelected(tariff: Tariff) {
        tariff.isSelected = true
        this.tariff = tariff

        presenterScope.launch(IO) {
            TariffSelectedAction(tariff, this@MainPresenter)()
        }
    }

    /**
     * The chosen payment type is written into the current profile object and saved through
     * updateProfile. With no profile the choice is dropped.
     */
    fun onPaymentTypeClicked() = viewState.showPaymentDialog(object : PaymentDialog.OnPaymentSelectedListener {
        override fun onPaymentSelected(paymentType: String) {
            profile?.let { updateProfile(it.apply { this.paymentType = paymentType }) }
        }
    })

    /**
     * Joins the selected option names with ", ". For options A, B and C the result is "A, B, C";
     * with none selected it is "".
     */
    fun getTariffOptionNames(tariffId: String): String {
        val tariffOptions = StringBuilder()

        val options = tenantRepository.getSelectedTariffOptionList(tariffId)
        options.forEachIndexed { index, item ->
            tariffOptions.append(item.name)
            if (index < options.size - 1) tariffOptions.append(", ")
        }

        return tariffOptions.toString()
    }

    /**
     * Marks as selected every pair whose group equals the given one and clears the rest. It
     * neither refreshes the tariff list nor calls the view.
     */
    fun onTariffGroupSelected(tariffGroup: TariffGroup) {
        this.tariffGroup = tariffGroup
        tariffGroupList.forEachIndexed { index, item ->
            tariffGroupList[index] = Pair(item.second == tariffGroup, item.second)
        }
    }

    /**
     * Reverse-geocodes a map point into the pickup address through a callback listener. A result
     * is applied only while addressList holds at most one entry, so a route with a destination is
     * never overwritten.
     */
    fun requestReverse(latLng: LatLng) {
        profile?.let { profile ->
            geoRepository.getReverseRequest(
                profile,
                latLng,
                "1",
                object : RequestCallbackListener {
                    override fun onSuccess(list: List<Any>) {
                        // Starts from a blank address tied to order.id. A non-empty result
                        // replaces it with the mapped first ReverseItem. An empty result marks it
                        // as a GPS point.
                        var address = Address()
                        address.orderId = order.id
                        if (list.isNotEmpty()) {
                            val reverseItem = list[0] as ReverseItem
                            val addressWithCity =
                                AddressItemToAddressMapper.AddressWithCityItem(profile.cityId, reverseItem.address)
                            address = addressItemToAddressMapper.responseToCached(addressWithCity)
                        } else {
                            address.isGps = true
                        }

                        // A mapped address with no label falls back to the "address by GPS"
                        // string.
                        if (address.label.isEmpty()) {
                            address.label = context.getString(R.string.address_by_gps)
                        }

                        address.useType = "REVERSE"

                        if (addressList.size <= 1) {
                            // GPS addresses get a blank city, the GPS label as street, and the raw
                            // tapped coordinates as lat/lon strings.
                            if (address.isGps) {
                                address.city = ""
                                address.label = context.getString(R.string.address_by_gps)
                                address.street = address.label
                            }

                            if (address.isGps) {
                                address.lat = latLng.latitude.toString()
                                address.lon = latLng.longitude.toString()
                            }

                            // The hash is computed only after every field is set, because
                            // updateAddresses drops entries whose hash already appeared.
                            address.hash = BusinessUtils.addressHashString(address)

                            val updatedAddressList = addressList.toMutableList()
                            // An empty list gains the address. Otherwise index 0 (for example the
                            // initial loading entry) is replaced and any later entries stay.
                            if (addressList.isEmpty()) {
                                updatedAddressList.add(address)
                            } else {
                                updatedAddressList[0] = address
                            }

                            addressList = updatedAddressList
                            // Passing true makes updateAddresses run costingRequest after saving.
                            updateAddresses(addressList, true)

                            viewState.allowReverseRequest(false)
                        }
                    }

                    // On failure, a GPS address is built from the tapped coordinates, so the
                    // pickup point is still set even without geocoding.
                    override fun onError(throwable: Throwable) {
                        throwable.printStackTrace()

                        if (addressList.size <= 1) {
                            val address = Address()

                            address.orderId = order.id
                            address.label = context.getString(R.string.address_by_gps)
                            address.street = address.label
                            address.lat = latLng.latitude.toString()
                            address.lon = latLng.longitude.toString()
                            address.city = ""
                            address.useType = "REVERSE"
                            address.hash = BusinessUtils.addressHashString(address)

                            val updatedAddressList = addressList.toMutableList()
                            if (addressList.isEmpty()) {
                                updatedAddressList.add(address)
                            } else {
                                updatedAddressList[0] = address
                            }

                            addressList = updatedAddressList
                            updateAddresses(addressList, true)

                            viewState.allowReverseRequest(false)
                        }
                    }

                    override fun onPreExecute(disposable: Disposable) {}

                    override fun onPostExecute() {}
                })
        }
    }

    /**
     * Builds the address search list. Each fixed entry is inserted at index 0, so the last one
     * inserted comes first. With both flags true the order is: destination button, CURRENT,
     * SELECT_ON_THE_MAP, saved addresses, history addresses.
     */
    fun fetchAddressList(withCurrentLocation: Boolean = false, withMapSelection: Boolean = false) {
        presenterScope.launch(IO) {
            val profile = profileRepository.getProfileAsync()
            val resultList = ArrayList<Any>()

            // Unauthorized profiles make no network requests and get only the fixed entries.
            if (profile.authorized) {
                // combine runs the lambda once both flows have emitted. Each flow emits exactly
                // one list, so saved addresses are added once, ahead of history. A failed request
                // contributes an empty list instead of blocking the other.
                combine(
                    clientAddressListRequest(), historyAddressListRequest()
                ) { clientAddressList, historyAddressList ->
                    resultList.addAll(clientAddressList)
                    resultList.addAll(historyAddressList)
                }.collect()
            }

            if (withMapSelection) {
                resultList.add(0, Address(true, "SELECT_ON_THE_MAP"))
            }

            if (withCurrentLocation) {
                resultList.add(0, Address(true, "CURRENT"))
            }

            resultList.add(0, ChooseDestinationButton())

            withContext(UI) {
                viewState.showSearchAddressList(resultList)
            }
        }
    }

    /**
     * Collects the one-shot reverse flow and passes its results, together with the address being
     * refined, to the view on UI.
     */
    fun reverseRequest(location: LatLng, address: Address) {
        presenterScope.launch(IO) {
            reverseAddressRequest(location).collect { reverseAddressList ->
                withContext(UI) {
                    viewState.showReverseAddressList(address, reverseAddressList)
                }
            }
        }
    }

    /**
     * The flow is cold, so the geo request runs only when reverseRequest collects it. Every branch
     * emits exactly one list. Results are tagged REVERSE, carry the result type as refinement and
     * are sorted by it. Errors are recorded to Crashlytics and produce an empty list.
     */
    private suspend fun reverseAddressRequest(location: LatLng) = flow {
        val profile = profileRepository.getProfileAsync()
        when (val result =
            geoRepository.reverseRequest(
                profile,
                location,
                "3"
            )) {
            is RequestGeoResult.Success -> {
                result.data.results.map { data ->
                    addressItemToAddressMapper.responseToCached(
                        AddressItemToAddressMapper.AddressWithCityItem(
                            profile.cityId,
                            data.address
                        )
                    ).apply {
                        useType = "REVERSE"
                        refinement = data.type
                        hash = BusinessUtils.addressHashString(this)
                    }
                }
                    .sortedBy { it.refinement }
                    .let { emit(it) }
            }

            is RequestGeoResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(result.throwable)
                emit(emptyList<Address>())
            }
        }
    }


    /**
     * Entries without an address are skipped. Every kept entry is tagged HISTORY and hashed. A
     * warning gives an empty list; an error is recorded and also gives an empty list.
     */
    private suspend fun historyAddressListRequest() = flow {
        val profile = profileRepository.getProfileAsync()
        when (val result = tenantRepository.historyAddressRequest(profile)) {
            is RequestResult.Success -> {
                result.data.result
                    .mapNotNull { it.address }
                    .map { AddressItemToAddressMapper.AddressWithCityItem(profile.cityId, it) }
                    .map { addressItemToAddressMapper.responseToCached(it) }
                    .map {
                        it.apply {
                            type = it.type
                            useType = "HISTORY"
                            hash = BusinessUtils.addressHashString(it)
                        }
                    }
                    .let { emit(it) }
            }

            is RequestResult.Warning -> {
                emit(emptyList<Address>())
            }

            is RequestResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(result.throwable)
                emit(emptyList<Address>())
            }
        }
    }

    /**
     * Saved addresses are tagged SAVED, and the saved item's id is written into orderId. They get
     * a position from their type: "home" 0, "work" 1, anything else 2. The hash is taken last,
     * after all fields are set.
     */
    private suspend fun clientAddressListRequest() = flow {
        val profile = profileRepository.getProfileAsync()
        when (val result = tenantRepository.favoriteAddressRequest(profile)) {
            is RequestResult.Success -> {
                result.data.result
                    .map { item ->
                        addressItemToAddressMapper.responseToCached(
                            AddressItemToAddressMapper.AddressWithCityItem(
                                profile.cityId,
                                item.address
                            )
                        )
                            .apply {
                                type = item.type
                                useType = "SAVED"
                                orderId = item.id
                                position = when (type) {
                                    "home" -> 0
                                    "work" -> 1
                                    else -> 2
                                }
                                hash = BusinessUtils.addressHashString(this)
                            }
                    }
                    .let { emit(it) }
            }

            is RequestResult.Warning -> {
                emit(emptyList<Address>())
            }

            is RequestResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(result.throwable)
                emit(emptyList<Address>())
            }
        }
    }

    /**
     * profile!! and tariff!! throw when either is null. The address list is passed as a copy, so
     * later edits to addressList do not reach this request.
     */
    fun createOrder(price: String?, quantity: String?, requirePayment: Boolean) {
        orderRepository.createOrderRequest(
            context,
            order,
            null,
            profile!!,
            tariff!!,
            addressList.toMutableList(),
            null,
            requirePayment,
            order.passenger,
            null,
            null,
            null,
            null,
            quantity,
            null,
            price,
            object : RequestCallbackListener {

                override fun onPreExecute(disposable: Disposable) {
                    viewState.showScreenState(ScreenState.Loading)
                }

                override fun onError(throwable: Throwable) {
                    // A network IOException shows a retry dialog whose onRepeat calls createOrder
                    // again with the same arguments. The order and addresses are read again at
                    // that point.
                    if (throwable is IOException) {
                        Timber.w("Prepare repeating feature..")
                        viewState.showNetworkErrorDialog(
                            object : RequestStatusListener {
                                override fun onRepeat() {
                                    createOrder(price, quantity, requirePayment)
                                }
                            }
                        )
                    } else {
                        if (throwable is ResponseError) {
                            val message =
                                if (throwable.info == "BAD_MIN_PRE_ORDER_TIME_TARIFF") {
                                    tenantRepository
                                        .getTariff(order.tariffId)
                                        ?.let {
                                            val calendar = Calendar.getInstance()
                                            calendar.add(Calendar.MINUTE, it.minPreOrderTime.toInt())
                                            context.getString(
                                                R.string.error_bad_min_time_tariff_specific,
                                                SimpleDateFormat(
                                                    "HH:mm",
                                                    Locale.getDefault()
                                                ).format(calendar.time)
                                            )
                                        }
                                        ?: context.getString(ErrorUtils.getErrorDescription(throwable))
                                } else context.getString(ErrorUtils.getErrorDescription(throwable))

                            viewState.showScreenState(ScreenState.Warning(message))
                        } else {
                            // Errors that are neither IOException nor ResponseError all show the
                            // internal-error text.
                            viewState.showScreenState(
                                ScreenState.Warning(
                                    context.getString(R.string.error_internal)
                                )
                            )
                        }
                    }
                }

                // The server orderId (and the price, if one was offered) is saved before the
                // prepayment check. A pending prepayment therefore keeps the id that
                // requestOrderInfo later queries.
                override fun onSuccess(result: CreateOrderResult) {
                    order.orderId = result.orderId.toString()
                    price?.let { order.summaryCost = it }
                    updateOrder(order)

                    if (result.waitingForPrepayment != 1) {
                        order.status = result.type
                        order.orderNumber = result.orderNumber ?: ""
                        // A supplied price means a price-offering order. This matches
                        // startTracking, which reads summaryCost set just above.
                        val orderType =
                            if (price != null) {
                                "TAXI_OFFERED"
                            } else {
                                "TAXI"
                            }
                        order.orderType = orderType
                        updateOrder(order)

                        // Clears the car-model and option choices on IO before switching the view
                        // to tracking.
                        resetSelectedOrderParams()
                        startTracking()

                        // order_number and order_type are added only when non-empty. LinkedHashMap
                        // keeps the keys in insertion order.
                        profile?.let { profile ->
                            val params = LinkedHashMap<String, String>()
                                .apply {
                                    put("order_id", order.orderId)
                                    if (order.orderNumber.isNotEmpty()) put("order_number", order.orderNumber)
                                    if (orderType.isNotEmpty()) put("order_type", orderType)
                                    put("city_id", profile.cityId)
                                    put("client_id", profile.clientId)
                                    put("client_phone", profile.phone)
                                    put("currency", profile.balanceCurrency)
                                }

                            AnalyticsHelper.pushEvent(
                                context,
                                "create_order",
                                params
                            )
                        }
                    } else {
                        // With prepayment pending, tracking is not started; the view is switched
                        // into order-info checking.
                        viewState.initCheckingOrderInfo(true, false)
                    }
                }

                override fun onPostExecute() {}
            }
        )
    }

    /**
     * A "rejected" status group stops checking and shows a warning. waitingPrepayment 0 fills
     * status, id, number and type, then signals success. Any other value does nothing, so the
     * order stays pending until the next call. These changes are made on the in-memory order only.
     */
    fun requestOrderInfo() {
        orderRepository
            .requestOrderInfo(
                profile!!,
                false,
                false,
                order.orderId,
                order.orderType ?: "TAXI",
                object : RequestCallbackListener {

                    override fun onPreExecute(disposable: Disposable) {}

                    override fun onSuccess(result: OrderInfo) {
                        if (result.statusGroup == "rejected") {
                            viewState.initCheckingOrderInfo(false, false)
                            viewState.showOrderCreationWarning()
                        } else if (result.waitingPrepayment == 0) {
                            order.status = result.statusGroup
                            order.orderId = result.orderId.toString()
                            order.orderNumber = result.orderNumber ?: ""
                            // Same rule as startTracking: a stored summaryCost marks the order as
                            // TAXI_OFFERED.
                            val orderType =
                                if (order.summaryCost != null) {
                                    "TAXI_OFFERED"
                                } else {
                                    "TAXI"
                                }
                            order.orderType = orderType
                            viewState.initCheckingOrderInfo(false, true)
                        }
                    }

                    // Errors are only printed, so the view's checking state is left unchanged.
                    override fun onError(throwable: Throwable) {
                        throwable.printStackTrace()
                    }

                    override fun onPostExecute() {}
                })
    }

    /**
     * Shows success and opens tracking. A non-null summaryCost picks "TAXI_OFFERED"; otherwise
     * "TAXI".
     */
    fun startTracking() {
        viewState.showScreenState(ScreenState.Success())
        val orderType =
            if (order.summaryCost != null) {
                "TAXI_OFFERED"
            } else {
                "TAXI"
            }
        viewState.startTracking(order.orderId, order.orderNumber, orderType, order.status, order.summaryCost)
    }

    /**
     * A null marker is stored but nothing is drawn, so the previously shown marker stays on
     * screen.
     */
    fun updateMarker(marker: Pair<Boolean, Pair<Boolean, String>>?) {
        this.marker = marker
        if (this.marker != null) {
            viewState.showMarker(this.marker!!)
        }
    }

    /**
     * Updates memory, storage and view in that order, on the caller's thread.
     */
    fun updateProfile(profile: Profile) {
        this.profile = profile
        profileRepository.updateProfile(profile)
        viewState.showProfile(profile)
    }

    /**
     * Runs the repository write on the caller's thread before refreshing the view.
     */
    fun updateOrder(order: Order) {
        orderRepository.updateOrder(order)
        viewState.showOrder(order)
    }

    /**
     * Returns the launched Job. The order object is changed on IO and only shown once the write
     * finishes.
     */
    internal fun updateOrderTariffData(order: Order, tariffId: String, tariffName: String, tariffType: String) =
        presenterScope.launch(IO) {
            order.tariffId = tariffId
            order.tariffName = tariffName
            order.tariffType = tariffType
            orderRepository.updateOrder(order)

            withContext(UI) { viewState.showOrder(order) }
        }

    /**
     * Removes duplicates by hash, keeping the first occurrence: [A(h1), B(h2), C(h1)] becomes [A,
     * B]. The deduplicated list replaces addressList, is saved under order.id, and is shown on UI.
     */
    fun updateAddresses(addressList: List<Address>, isShouldCostRequest: Boolean) {
        presenterScope.launch(IO) {
            val hashes = HashSet<String>()
            val list = ArrayList<Address>()
            addressList.forEach {
                if (hashes.add(it.hash)) list.add(it)
            }

            this@MainPresenter.addressList = list

            orderRepository.updateAddressList(this@MainPresenter.addressList, order.id)

            withContext(UI) {
                viewState.showAddressList(this@MainPresenter.addressList, false)
                // costingRequest calls viewState synchronously, which is why it runs inside the UI
                // context.
                if (isShouldCostRequest) costingRequest()
            }
        }
    }

    /**
     * The comment is set in memory and saved by the local order.id before the view is refreshed.
     */
    fun updateOrderComment(comment: String) {
        order.comment = comment
        orderRepository.setOrderComment(order.id, comment)
        viewState.showOrder(order)
    }

    /**
     * A null passenger clears it only in memory; nothing is removed from the repository. A
     * non-null one is saved under the server orderId, the key checkOrderAndAddress reads with.
     */
    fun updateOrderPassenger(passenger: Passenger?) {
        order.passenger = passenger

        passenger?.orderId = order.orderId

        passenger?.let {
            orderRepository.insertPassenger(it)
        }

        viewState.showOrder(order)
    }

    /**
     * Without a profile nothing changes. Otherwise the city is loaded, stored as currentCity,
     * written into the in-memory profile, and saved by the profile id.
     */
    private suspend fun updateProfileCityId(cityId: String) {
        val oldProfile = profile ?: return
        val city = tenantRepository.getCityAsync(cityId)
        currentCity = city
        profile?.cityId = cityId

        profileRepository.setProfileCityIdAsync(oldProfile.id, cityId)
    }

    /**
     * Synchronous read of the current city's tariffs. The suspend version below is what
     * costingRequest uses from IO. Both return an empty list when no city is set.
     */
    val localTariffList: List<Tariff> get() = currentCity?.cityId?.let { tenantRepository.getCityTariffList(it) }
        ?: emptyList()

    private suspend fun localTariffList(): List<Tariff> = currentCity?.cityId
        ?.let { tenantRepository.cityTariffList(it) }
        ?: emptyList()

    /**
     * Forwards directly to the repository; the result is not used here.
     */
    fun getClientHistoryAddress(profile: Profile) {
        tenantRepository.getClientHistoryAddress(profile)
    }

    /**
     * Clears the selection, replaces tariffList with an empty list rather than placeholders, and
     * deletes the cached tariffs.
     */
    fun clearTariffList() {
        tariff = null
        tariffList = emptyList()
        tenantRepository.deleteTariffList()
    }

    /**
     * Copies tariff and profile into locals so the request uses the values current at call time.
     * All returned cars go to the map; then up to 10 free ones are used for distances, and only
     * while the route has at most one address.
     */
    fun getCarsRequest(latLng: LatLng) {
        val tariff = tariff
        val profile = profile

        if (tariff != null && profile != null) {
            presenterScope.launch(IO) {
                val checkedCarModelList = tenantRepository.getCheckedCarModelList(tariff.tariffId)
                when (val result = tenantRepository.carsRequest(profile, latLng, checkedCarModelList, tariff, profile.paymentType)) {
                    is RequestResult.Success -> {
                        result.data
                            .result
                            ?.cars
                            .orEmpty()
                            .let { carItemToCarMapper.responseToCachedList(it) }
                            .let {
                                // Cars are shown before filtering, so the map also shows cars that
                                // are not free.
                                withContext(UI) { viewState.showCars(it) }
                                it
                            }
                            .filter { it.isFree }
                            .take(10)
                            .let {
                                if (addressList.size <= 1 && it.isNotEmpty()) {
                                    requestCarDistance(
                                        carList = it,
                                        delayLong = 600L
                                    )
                                }
                            }
                    }

                    is RequestResult.Warning -> {}

                    is RequestResult.Error -> {
                        FirebaseCrashlytics.getInstance().recordException(result.throwable)
                    }
                }
            }
        }
    }

    /**
     * Returns without changes when there is no profile, no address, or an empty first address.
     * Otherwise it cancels the previous distance job before starting a new one.
     */
    private suspend fun requestCarDistance(carList: List<Car>, delayLong: Long) {
        val profile = profile ?: return

        if (addressList.isEmpty() || addressList[0].isAddressEmpty) return

        distanceMatrixJob?.cancel()

        // The marker is switched to its pending state right away; after the delay, the cars'
        // durations go to the map, whose shortest one replaces it (onReceiveDurations).
        withContext(UI) { viewState.showMarker(Pair(true, Pair(true, "-1"))) }

        distanceMatrixJob = presenterScope.launch(IO) {
            // The delay is passed to CarDistanceAction, which runs inside the new job so the
            // cancel above can stop it.
            CarDistanceAction(delayLong, this@MainPresenter, profile, carList)()
        }
    }

    /**
     * Clears tariff and tariffGroup before any check, remembering the last tariff id so its
     * selected option counts can be carried over. When profile is null or its cityId is "0", the
     * method returns after this clearing, with no request.
     */
    fun getTariffListRequest() {
        val lastTariffId = tariff?.tariffId

        tariff = null
        tariffGroup = null

        val profile = profile ?: return

        if (profile.cityId == "0") {
            Timber.e("Profile city is empty, maybe preparing for the creation of a temp order?")
            return
        }

        viewState.showScreenState(ScreenState.Loading)
        // Four placeholder tariffs are shown while the request runs.
        viewState.showTariffList(List(4) { Tariff.createFakeInstance() })

        tariffListJob?.cancel()
        tariffListJob = presenterScope.launch(IO) {
            when (val result = tenantRepository.tariffListRequest(profile)) {
                is RequestResult.Success -> {
                    // Saves the current time in milliseconds under "save_tariff" after each
                    // successful response.
                    preferencesHelper.saveText("save_tariff", Date().time.toString())
                    // Selected options must be read before the deletes below, or their counts
                    // would be lost.
                    val selectedOptionList = lastTariffId?.let { tenantRepository.getSelectedTariffOptionListAsync(it) } ?: mutableListOf()
                    tenantRepository.deleteTariffListAsync()
                    tenantRepository.deleteTariffOptionsAsync()
                    tenantRepository.deleteBonusDataListAsync()

                    result.data
                        .result
                        .run { tariffResponseToTariffMapper.responseToCachedList(this) }
                        .apply {
                            // Counts are copied to options and nested options that compare equal
                            // to a saved selection. Options without a match keep the count from
                            // the response.
                            if (selectedOptionList.isNotEmpty()) {
                                forEach { tariff ->
                                    tariff.optionList.forEach { option ->
                                        val selectedOption = selectedOptionList.firstOrNull { it == option }
                                        if (selectedOption != null) {
                                            option.count = selectedOption.count
                                        }

                                        option.optionList.forEach { nestedOption ->
                                            val selectedNestedOption = selectedOptionList.firstOrNull { it == nestedOption }
                                            if (selectedNestedOption != null) {
                                                nestedOption.count = selectedNestedOption.count
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        .also { tenantRepository.insertTariffList(it) }
                        .also { tariffResList = it }
                        .also {
                            withContext(UI) {
                                viewState.showScreenState(ScreenState.Success())
                                getTariffGroupListRequest()
                            }
                        }
                }

                is RequestResult.Warning -> withContext(UI) {
                    TariffListWarningAction(this@MainPresenter, result)()
                }

                is RequestResult.Error -> withContext(UI) {
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                    // Network errors go to TariffListErrorAction. Any other throwable shows its
                    // description as a warning.
                    if (result.throwable is IOException) TariffListErrorAction(result, this@MainPresenter)()
                    else viewState.showScreenState(
                        ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(result.throwable)))
                    )
                }
            }
        }
    }

    /**
     * Remembers the currently selected group, loads settings, then fetches groups. Only groups
     * with at least one cached tariff are stored and shown, so the cache from getTariffListRequest
     * must already be filled.
     */
    fun getTariffGroupListRequest() {
        val selectedTariffGroup = tariffGroup

        presenterScope.launch(IO) {
            val profile = profileRepository.getProfileAsync()
            tenantRepository.getSettingsRequest(profile)
            when (val result = tenantRepository.tariffGroupListRequest(profile)) {
                is RequestResult.Success -> {
                    val responseTariffGroupList = result.data.result

                    tenantRepository.deleteTariffGroupList()

                    val tariffGroupList =
                        tariffGroupResponseToTariffGroupMapper.responseToCachedList(responseTariffGroupList)

                    val filteredTariffGroupList = ArrayList<TariffGroup>()
                    val selectedTariffGroupList = ArrayList<Pair<Boolean, TariffGroup>>()

                    tariffGroupList.forEach { tariffGroup ->
                        val tariffList = tenantRepository.tariffListOfGroupAsync(tariffGroup.groupId)
                        if (tariffList.isNotEmpty()) {
                            filteredTariffGroupList.add(tariffGroup)
                        }
                    }

                    tenantRepository.insertTariffGroupList(filteredTariffGroupList)

                    // Keeps the previously selected group id if there was one; otherwise takes the
                    // first group. If the previous group is missing from the new list, no pair is
                    // flagged, tariffGroup keeps its old value, and refreshTariffList gets that
                    // old id.
                    val selectedTariffGroupId =
                        if (filteredTariffGroupList.isNotEmpty()) {
                            selectedTariffGroup?.groupId ?: filteredTariffGroupList[0].groupId
                        } else {
                            null
                        }

                    filteredTariffGroupList.forEach {
                        val selected = it.groupId == selectedTariffGroupId
                        if (selected) tariffGroup = it
                        selectedTariffGroupList.add(Pair(selected, it))
                    }

                    this@MainPresenter.tariffGroupList = selectedTariffGroupList

                    // Groups are shown first, then tariffs are filtered by the chosen group id. A
                    // null id means the full cached list.
                    withContext(UI) {
                        viewState.showTariffGroupList(selectedTariffGroupList)
                        refreshTariffList(selectedTariffGroupId)
                    }
                }

                is RequestResult.Warning -> {
                    // Warnings are only logged; the group list and the view stay as they were.
                    Timber.w("Tariff group list request error " + result.info)
                }

                is RequestResult.Error -> {
                    when (result.throwable) {
                        is IOException -> {
                            withContext(UI) {
                                // The retry dialog calls this method again. Other errors are
                                // printed and recorded to Crashlytics.
                                viewState.showNetworkErrorDialog(
                                    object : RequestStatusListener {
                                        override fun onRepeat() {
                                            getTariffGroupListRequest()
                                        }
                                    }
                                )
                            }
                        }

                        else -> {
                            result.throwable.printStackTrace()

                            FirebaseCrashlytics.getInstance().recordException(result.throwable)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a group's tariffs, or every cached tariff when groupId is null, and passes them to
     * handleTariffList for filtering and selection.
     */
    fun refreshTariffList(groupId: String?, refresh: Boolean = false) {
        val tariffList = groupId?.let { tenantRepository.getTariffListOfGroup(it) } ?: tenantRepository.getTariffListFull()

        handleTariffList(tariffList, groupId, refresh)
    }

    /**
     * Needs a profile and cancels any earlier price job. When the response has no costResult the
     * coroutine ends without changes. The route stays empty for a single address.
     */
    fun orderPriceRequest() {
        val profile = profile ?: return

        orderPriceJob?.cancel()
        orderPriceJob = presenterScope.launch(IO) {
            when (val result = orderRepository.orderPriceRequest(
                context,
                order,
                null,
                profile,
                addressList,
                order.passenger
            )) {
                is RequestResult.Success -> {
                    val costResult = result.data.result
                    val costResultOpt = costResult?.costResult ?: return@launch

                    val routeList =
                        if (addressList.size <= 1) {
                            emptyList()
                        } else {
                            costResultOpt
                                .routeLine
                                .map { LatLng(it[0], it[1]) }
                        }

                    val costTariffId = tariff?.tariffId
                    // The current tariff's index in tariffList, or -1 when absent. With -1 every
                    // tariff is deselected and all prices are cleared.
                    val costTariffIndex = tariffList
                        .firstOrNull { it.tariffId == costTariffId }.let {
                            if (it == null) -1 else tariffList.indexOf(it)
                        }

                    // Only the matching tariff gets summaryCost and summaryCostNoDiscount; the
                    // others get null. With tariff B at index 1 of [A, B, C], only B gets the
                    // price.
                    tariffList.forEachIndexed { index, tariff ->
                        tariff.isSelected = index == costTariffIndex
                        if (tariff.isSelected) {
                            tariff.predvPrice = costResultOpt.summaryCost
                            tariff.summaryCostNoDiscount = costResultOpt.summaryCostNoDiscount
                        } else {
                            tariff.predvPrice = null
                            tariff.summaryCostNoDiscount = null
                        }
                    }

                    // OrderPriceAction applies the route and cost to the view on UI.
                    withContext(UI) { OrderPriceAction(this@MainPresenter, routeList, costResultOpt)() }
                }

                is RequestResult.Warning -> {}

                is RequestResult.Error -> {
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                }
            }
        }
    }

    /**
     * True when no tariff is selected or no car models are checked for it.
     */
    val isCarFilterEmpty: Boolean get() =
        tariff?.tariffId?.let { tenantRepository.getCheckedCarModelList(it) }
            ?.isEmpty() ?: true

    /**
     * tariff!! throws when no tariff is selected.
     */
    fun resetCheckedCarModelList() {
        tenantRepository.resetCheckedCarModelList(tariff!!.tariffId)
    }

    /**
     * Clears checked car models for every tariff and all checked options on IO. createOrder calls
     * it once an order is placed.
     */
    fun resetSelectedOrderParams() {
        presenterScope.launch(IO) {
            tenantRepository.resetAllCheckedCarModelList()
            tenantRepository.resetCheckedOptionList()
        }
    }

    /**
     * Joins checked car models as "brand model" pairs separated by ", ", for example "Kia Rio,
     * Skoda Octavia". With no tariff the result is "".
     */
    val checkedCarModelNames: String get() {
        val carModelNames = StringBuilder()

        tariff?.let { tariff ->
            val checkedCarModelList = tenantRepository.getCheckedCarModelList(tariff.tariffId)
            checkedCarModelList
                .forEachIndexed { index, carModel ->
                    carModelNames.append(carModel.brand).append(" ").append(carModel.model)
                    if (index < checkedCarModelList.size - 1) carModelNames.append(", ")
                }
        }

        return carModelNames.toString()
    }

    fun cancelCostingOrderRequest() {
        orderRepository.cancelCostingOrderRequest()
    }

    /**
     * Clears the route line, then prices the route for the city's taxi and price-offering tariffs.
     * It stops when there are none. It must be called on the main thread because viewState is
     * touched before the launch.
     */
    fun costingRequest() {
        viewState.showRouteLine(emptyList())

        presenterScope.launch(IO) {
            val tariffList = localTariffList()

            val filteredTariffList =
                tariffList.filter { it.tariffType == Tariff.TARIFF_TYPE_TAXI || it.tariffType == Tariff.TARIFF_TYPE_PRICE_OFFERING }

            if (filteredTariffList.isEmpty()) return@launch

            val profile = profileRepository.getProfileAsync()
            val tariffId = order.tariffId
            // Options are taken for order.tariffId, which may differ from the tariff field if the
            // two have not been synced yet.
            val filteredOptionList = tenantRepository.getSelectedTariffOptionListAsync(tariffId)

            when (val result = orderRepository.costingOrderRequest(profile, order, addressList, filteredTariffList, filteredOptionList)) {
                is RequestResult.Success -> {
                    val costResult = result.data.result
                    val general = costResult.general

                    general
                        ?.also {
                            // The route line is drawn only for routes with more than one address.
                            // The general cost is shown whenever general is present.
                            it.routeLine
                                ?.takeUnless { addressList.size <= 1 }
                                ?.map { point -> LatLng(point[0], point[1]) }
                                ?.let {
                                    withContext(UI) {
                                        viewState.showRouteLine(it)
                                    }
                                }
                        }
                        ?.also {
                            withContext(UI) { viewState.showGeneralCost(it) }
                        }

                    // Remote tariffs are matched to local ones by comparing their id strings.
                    // Prices are stored rounded. Local tariffs missing from the response keep
                    // their previous price info.
                    tariffResList.forEach { localTariff ->
                        costResult.tariffList
                            .firstOrNull { it.tariffId.toString() == localTariff.tariffId }
                            ?.also { remoteTariff ->
                                tenantRepository.setTariffPriceInfo(
                                    localTariff.tariffId,
                                    remoteTariff.isFix ?: false,
                                    RoundUtils.roundPrice(remoteTariff.summaryCost),
                                    RoundUtils.roundPrice(remoteTariff.summaryCostNoDiscount)
                                )
                            }
                    }

                    // Redisplays the current group's tariffs so the newly stored prices appear.
                    withContext(UI) { refreshTariffList(tariffGroup?.groupId) }
                }

                is RequestResult.Warning -> {
                    Timber.w("Costing order error " + result.info)
                }

                is RequestResult.Error -> {
                    result.throwable.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                }
            }
        }
    }

    /**
     * The filter lambda also sets isSelected on every source tariff, including ones it drops. With
     * no tariff, source index 0 is flagged; otherwise the item equal to tariff is flagged. Tariffs
     * with no clientTypes are kept for every client. A profile without clientType counts as
     * "base".
     */
    private fun handleTariffList(tariffListSource: List<Tariff>, selectedGroupId: String?, forceRefresh: Boolean = false) {
        tariffList =
            tariffListSource
                .filterIndexed { index, item ->
                    when (tariff) {
                        null -> item.isSelected = index == 0
                        else -> item.isSelected = item == tariff
                    }

                    val clientType = profile?.clientType ?: "base"
                    item.clientTypes.isEmpty() || item.clientTypes.contains(clientType)
                }

        viewState.showTariffList(tariffList, forceRefresh)

        if (tariffList.isNotEmpty()) {
            tariff?.let {
                // This return leaves handleTariffList when the current tariff is kept: either no
                // group was requested, or the tariff belongs to that group.
                if (selectedGroupId == null || selectedGroupId == it.tariffGroupId) return
            }

            // Otherwise the first visible tariff is selected. For a tariff in group "2" and
            // selectedGroupId "5", the first tariff of group "5" becomes the selection and goes
            // through onTariffSelected.
            tariffList[0].let {
                it.isSelected = true
                onTariffSelected(it)
            }
        } else Timber.e("Tariff list is empty")
    }

    /**
     * True when the repository reports any required options for the current option list.
     * getOptions returns null when no tariff is selected, and that null is passed on.
     */
    fun checkRequiredOptions(): Boolean =
        orderRepository
            .checkRequiredOptions(getOptions())
            .isNotEmpty()

    /**
     * Clears checked options for one tariff on IO, without refreshing the view.
     */
    fun resetOptionList(tariffId: String) {
        presenterScope.launch(IO) {
            tenantRepository.resetCheckedOptionList(tariffId)
        }
    }
}
