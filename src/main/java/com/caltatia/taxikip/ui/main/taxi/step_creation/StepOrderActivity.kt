/*
 * StepOrderActivity keeps the one Order being built and is what the step listeners write through.
 * CommentListener and PassengerListener call its update methods and hand the returned order to
 * their presenter. The route is kept in three places at once: the addressList field,
 * order.addresses and OrderRepository. updateAddressList changes all three together. Across
 * recreation only the order's local id is saved, and everything else is read back from
 * OrderRepository.
 */
package com.caltatia.taxikip.ui.main.taxi.step_creation

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Passenger
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.repository.GeoRepository
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.data.storage.mappers.order.AddressItemToAddressMapper
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.ui.map.reverseAddress
import com.caltatia.taxikip.util.ui.UiUtils
import com.google.android.gms.maps.model.LatLng
import java.util.UUID
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The step-by-step order of the tariff "arg_tariff_id": a new order in OrderRepository (the
 * members below change that stored order) whose pickup is the known address nearest to
 * "user_coords" (lat, lon), or those coordinates as a GPS point. OrderCreationFragment
 * (nav_step_order) is shown once the pickup is known; a recreated activity takes the order back
 * by its local id.
 */
class StepOrderActivity : MvpLocalizedCompatActivity(R.layout.activity_step_order) {

    private val orderRepository: OrderRepository by inject()
    private val tenantRepository: TenantRepository by inject()
    private val profileRepository: ProfileRepository by inject()
    private val geoRepository: GeoRepository by inject()
    private val addressItemToAddressMapper: AddressItemToAddressMapper by inject()
    private lateinit var order: Order
    private lateinit var tariff: Tariff
    private var addressList: MutableList<Address> = mutableListOf()

    val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_step_order) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unknown tariff id ends the activity before any order is created or read. A missing
        // extra counts as an unknown id, since it is read as "".
        tariff = tenantRepository.getTariff(intent.getStringExtra("arg_tariff_id").orEmpty()) ?: return finish()
        // A saved bundle brings the order back by its local id, with its addresses from the
        // repository. Without a bundle, a new order is built below.
        val restored = savedInstanceState?.let { orderRepository.getOrder(it.getInt(KEY_ORDER_ID)) }
        if (restored != null) {
            order = restored
            addressList = orderRepository.getAddresses(order.id).toMutableList()
            // On this path the graph is set at once, because there is no pickup lookup to wait
            // for.
            navController.setGraph(R.xml.nav_step_order)
            return
        }
        val profile = profileRepository.profile
        // The new order takes its tariff fields from the tariff, and its city and payment type
        // from the current profile.
        order = Order().apply {
            tariffId = tariff.tariffId
            tariffName = tariff.name
            tariffType = tariff.tariffType
            cityId = profile.cityId
            paymentType = profile.paymentType
            uuid = UUID.randomUUID().toString()
        }
        // The order is inserted first, because pickup() and updateAddressList below both use
        // order.id.
        orderRepository.insertOrder(order)
        // The loading overlay stays up until the reverse lookup returns.
        showScreenState(ScreenState.Loading)
        lifecycleScope.launch {
            val (lat, lon) = location().map { it.toDouble() }
            // The pickup becomes the only point. For example, ["55.75", "37.61"] gives
            // LatLng(55.75, 37.61) and a one-element list.
            updateAddressList(mutableListOf(pickup(LatLng(lat, lon))))
            showScreenState(ScreenState.Success())
            // The graph is set only after the address list is stored, so the fragment starts with
            // the pickup in place.
            navController.setGraph(R.xml.nav_step_order)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the local id is saved. onCreate reads the order and its addresses back from
        // OrderRepository with it.
        outState.putInt(KEY_ORDER_ID, order.id)
    }

    /**
     * The pickup is tagged with this order's local id, so the repository stores it under the
     * order.
     */
    private suspend fun pickup(latLng: LatLng): Address =
        reverseAddress(geoRepository, addressItemToAddressMapper, profileRepository.getProfileAsync(), latLng)
            .apply { orderId = order.id }

    fun order(): Order = order

    fun tariff(): Tariff = tariff

    /**
     * This returns the list object the activity holds, not a copy, so a caller that changes it
     * changes this list too.
     */
    fun addressList(): MutableList<Address> = addressList

    /** The user's coordinates as given: latitude, longitude. */
    fun location(): ArrayList<String> = intent.getStringArrayListExtra("user_coords")!!

    /**
     * The field, the order and the repository all get the same list, which is the whole route.
     */
    fun updateAddressList(list: MutableList<Address>) {
        addressList = list
        order.addresses = list
        orderRepository.updateAddressList(list, order.id)
    }

    /**
     * A payment type also becomes the profile's, which the order requests send; "" only clears the
     * order's.
     */
    fun updatePaymentType(type: String): Order {
        if (type.isNotEmpty()) profileRepository.updateProfile(profileRepository.profile.apply { paymentType = type })
        return order.apply { paymentType = type.ifEmpty { null } }
    }

    /**
     * The comment is set on the held order in place, and that same object is returned.
     */
    fun updateOrderComment(comment: String): Order = order.apply { this.comment = comment }

    /**
     * The passenger is set on the held order in place, and that same object is returned; null
     * clears it.
     */
    fun updateOrderPassenger(passenger: Passenger?): Order = order.apply { this.passenger = passenger }

    /** Loading covers the screen; a warning or error is shown in a snackbar. */
    fun showScreenState(screenState: ScreenState) {
        val overlay = findViewById<View>(R.id.fullscreen_dialog)
        // Every state other than Loading hides the overlay, whether Success, Warning or Error.
        UiUtils.changeFullscreenDialogState(overlay, if (screenState is ScreenState.Loading) "LOADING" else "HIDDEN")
        when (screenState) {
            is ScreenState.Warning -> UiUtils.showSnackBar(screenState.errorMessage, this)
            is ScreenState.Error -> screenState.errorMessage?.let { UiUtils.showSnackBar(it, this) }
            else -> {}
        }
    }

    companion object {
        /**
         * This is the bundle key for the order's local id, read back in onCreate.
         */
        private const val KEY_ORDER_ID = "step_order_id"
    }
}
