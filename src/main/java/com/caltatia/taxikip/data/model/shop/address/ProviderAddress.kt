package com.caltatia.taxikip.data.model.shop.address

import com.caltatia.taxikip.data.model.base.BaseAddress
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.base.Point
import com.google.android.gms.maps.model.LatLng

/**
 * A shop address of a provider. polygons are the delivery areas, each a closed list of points.
 */
class ProviderAddress(
    val lat: String,
    val lon: String,
    val id: String,
    val isAddressEnabled: Boolean,
    val disabledOrdersDescription: String,
    val typeDelivery: String,
    val isOpen: Boolean,
    val label: String,
    val city: String,
    val street: String,
    val house: String,
    val housing: String,
    val periodRaw: String,
    val period: String?,
    val porch: String,
    val polygons: List<List<LatLng>>
) : IHasId, Point, BaseAddress {
    var cityId: String = ""
    var providerId: String = ""
    var isChecked: Boolean = false

    /**
     * The same value as id.
     */
    val addressId: String
        get() = id

    override val uniqueId: String
        get() = "ProviderAddress_$id"

    override fun uniqueValue() = (label + street + house + isChecked + isOpen).hashCode()
}
