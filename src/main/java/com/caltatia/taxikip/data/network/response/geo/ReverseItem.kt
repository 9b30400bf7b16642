package com.caltatia.taxikip.data.network.response.geo

import com.caltatia.taxikip.data.network.response.order.AddressItem

/**
 * A geocoder hit; type tells what kind of object was found (house, street, ...).
 */
class ReverseItem(
    val address: AddressItem = AddressItem(),
    val type: String? = null
)
