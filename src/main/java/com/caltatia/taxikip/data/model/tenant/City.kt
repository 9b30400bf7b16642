package com.caltatia.taxikip.data.model.tenant

import com.google.android.gms.maps.model.LatLng

/**
 * A city the tenant serves. polygon bounds it: a map point inside it belongs to the city.
 */
data class City(
    val cityId: String,
    val cityName: String,
    val phone: String = "",
    val currency: String = "",
    val polygon: List<LatLng> = emptyList()
)
