package com.caltatia.taxikip.data.model

import com.caltatia.taxikip.data.model.base.BaseAddress
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.base.Point
import com.google.android.gms.maps.model.LatLng

/**
 * A point of an order. The constructor's type ("FAKE", "CURRENT", "SELECT_ON_THE_MAP", ...) goes
 * to useType, the kind of entry every reader checks; the property type holds the saved address
 * kind ("home", "work").
 */
class Address(
    var isLocation: Boolean = false,
    type: String = "",
    var label: String = ""
) : IHasId, Point, BaseAddress {

    var useType: String = type
    var type: String = ""
    var city: String = ""
    var cityId: String = ""
    var street: String = ""
    var house: String = ""
    var housing: String = ""
    var porch: String = ""
    var apt: String? = null
    var floor: String? = null
    var intercom: String? = null
    var comment: String = ""
    var responsiblePhone: String? = null
    var refinement: String? = null
    var reverseType: String = ""
    /**
     * Local id of the order the address belongs to, or the server id of a saved address.
     */
    var orderId: Int = 0
    var position: Int = 0
    var hash: String = ""
    var lat: String = ""
    var lon: String = ""
    var isGps: Boolean = false

    constructor(
        city: String,
        street: String,
        house: String,
        housing: String,
        porch: String,
        lat: String,
        lon: String,
        label: String
    ) : this(label = label) {
        this.city = city
        this.street = street
        this.house = house
        this.housing = housing
        this.porch = porch
        this.lat = lat
        this.lon = lon
    }

    /**
     * True while the coordinates are unknown, as for the "FAKE" placeholders.
     */
    val isAddressEmpty: Boolean
        get() = lat.toDoubleOrNull() == null || lon.toDoubleOrNull() == null

    /**
     * Unknown coordinates read as 0.0.
     */
    val location: LatLng
        get() = LatLng(lat.toDoubleOrNull() ?: 0.0, lon.toDoubleOrNull() ?: 0.0)

    override val uniqueId: String
        get() = "Address_${useType}_$hash"

    override fun uniqueValue() = (label + street + house + city + comment).hashCode()
}
