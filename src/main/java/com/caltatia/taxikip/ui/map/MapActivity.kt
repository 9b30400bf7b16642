/*
 * The map camera drives this screen. Each move cancels the pending lookup and disables confirm.
 * Each stop reverse-geocodes the map centre and enables confirm once an address arrives.
 * Confirming writes the address into OrderRepository at position point_num_key and returns
 * RESULT_OK with an empty intent, so the address exists only in the repository. reverseAddress is
 * also used by StepOrderActivity for its pickup.
 */
package com.caltatia.taxikip.ui.map

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.network.RequestGeoResult
import com.caltatia.taxikip.data.repository.GeoRepository
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.storage.mappers.order.AddressItemToAddressMapper
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.util.business.BusinessUtils
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.activity_map.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import stubs.map.MapRendererView

/**
 * Picks point point_num_key of the order point_order_id (local id) on the map and stores it there.
 */
class MapActivity : MvpLocalizedCompatActivity(R.layout.activity_map), MapRendererView.CameraListener {

    private val geoRepository: GeoRepository by inject()
    private val orderRepository: OrderRepository by inject()
    private val profileRepository: ProfileRepository by inject()
    private val addressItemToAddressMapper: AddressItemToAddressMapper by inject()
    /**
     * Both ids are 0 when their extra is missing.
     */
    private val orderId by lazy { intent.getIntExtra("point_order_id", 0) }
    private val pointNum by lazy { intent.getIntExtra("point_num_key", 0) }
    private var address: Address? = null
    private var reverseJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        map_view.listener = this
        btn_confirm_address.setOnClickListener { confirm() }

        // Starts at the point being replaced, else at the pickup.
        val addresses = orderRepository.getAddresses(orderId).filterNot { it.isAddressEmpty }
        // The index counts only non-empty addresses. For example, pointNum 2 with two non-empty
        // addresses falls back to the first. With none at all, the camera opens at 0,0.
        map_view.moveCamera((addresses.getOrNull(pointNum) ?: addresses.firstOrNull())?.location ?: LatLng(0.0, 0.0))
    }

    override fun onCameraMoveStarted() {
        // Cancelling keeps a lookup for the previous position from filling address after the
        // camera has moved.
        reverseJob?.cancel()
        address = null
        btn_confirm_address.isEnabled = false
        tv_map_address.setText(R.string.locating)
    }

    override fun onCameraIdle() {
        // The target is read before launching, so the lookup uses the position where the camera
        // stopped.
        val target = map_view.target
        reverseJob = lifecycleScope.launch {
            address = reverseAddress(geoRepository, addressItemToAddressMapper, profileRepository.getProfileAsync(), target)
                .apply { tv_map_address.text = label }
            // Confirm is enabled only after address is set. confirm() still returns quietly if it
            // is null.
            btn_confirm_address.isEnabled = true
        }
    }

    private fun confirm() {
        val address = address ?: return
        address.orderId = orderId
        // The point is written with this order's local id and the point number as its position.
        address.position = pointNum
        orderRepository.insertAddress(address)
        // The intent carries no extras.
        setResult(RESULT_OK, Intent())
        finish()
    }
}

/**
 * The nearest known address at latLng as a REVERSE point (labelled "address by GPS" when it has no
 * label), else a GPS point there.
 */
internal suspend fun Context.reverseAddress(
    geoRepository: GeoRepository,
    mapper: AddressItemToAddressMapper,
    profile: Profile,
    latLng: LatLng
): Address {
    // Only the first result of a successful reply is used. A failed reply or an empty result list
    // falls through to a GPS point.
    val item = (geoRepository.reverseRequest(profile, latLng, "1") as? RequestGeoResult.Success)?.data?.results?.firstOrNull()
    return (item?.let { mapper.responseToCached(AddressItemToAddressMapper.AddressWithCityItem(profile.cityId, it.address)) }
        ?: Address(label = getString(R.string.address_by_gps)).apply {
            isGps = true
            // The GPS fallback uses its label as the street and stores the coordinates as strings.
            street = label
            lat = latLng.latitude.toString()
            lon = latLng.longitude.toString()
        }).apply {
        // This also applies to a mapped result that came back without a label.
        if (label.isEmpty()) label = getString(R.string.address_by_gps)
        useType = "REVERSE"
        // The hash is computed last, after label and useType are set.
        hash = BusinessUtils.addressHashString(this)
    }
}
