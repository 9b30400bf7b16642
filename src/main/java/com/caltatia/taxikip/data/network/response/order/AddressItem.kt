package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * One address as the server sends it, in orders, history, saved addresses and geocoder answers.
 * Coordinates may come as numbers or strings; Gson reads either into these String fields.
 */
class AddressItem(
    @SerializedName("city_id")
    val cityId: String? = null,
    val city: String? = null,
    val street: String? = null,
    val house: String? = null,
    val housing: String? = null,
    val porch: String? = null,
    val lat: String? = null,
    val lon: String? = null,
    val label: String? = null
)
