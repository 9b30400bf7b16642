package com.caltatia.taxikip.data.network.response.tenant

import com.google.gson.annotations.SerializedName

/**
 * A city with its bounding polygon, each point [latitude, longitude].
 */
class TenantCityItem(
    @SerializedName("city_id")
    val cityId: String = "",
    @SerializedName("city_name")
    val cityName: String = "",
    val phone: String? = null,
    /** An ISO 4217 code such as "RUB". */
    val currency: String? = null,
    val polygon: List<List<Double>> = emptyList()
)
