package com.caltatia.taxikip.ui.other.maps

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.map_objects.OnMapAttachable
import com.google.android.gms.maps.model.LatLng

/**
 * What the main screen asks of its map fragment (see MapFactory).
 */
interface MapController {
    fun showCurrentLocation(latLng: LatLng, animate: Boolean, zoom: Boolean, reverse: Boolean)

    fun setShowCurrentLocation(show: Boolean)

    fun checkIfAddressContainCurrentCity(address: Address)

    fun moveCameraToPoint(location: LatLng, animate: Boolean, zoom: Boolean, reverse: Boolean)

    /** The px the sheet covers; the camera target sits in the middle above it. */
    fun setOffset(peekHeightPx: Int)

    fun setProfile(profile: Profile)

    /** Detects the city again, moving into the profile's city when the camera is not in it. */
    fun onUpdateTenantCity()

    fun setOrder(order: Order)

    fun showMapObjects(objects: List<OnMapAttachable>)

    fun setAddressList(addressList: List<Address>)

    fun onUpdatePoints(animate: Boolean)

    fun showRoute(route: List<LatLng>)

    fun showCarsDuration(durations: List<Int>)
}
