package com.caltatia.taxikip.data.network.response

import com.google.gson.annotations.SerializedName

/**
 * A car near the requested point. Missing coordinates and heading read as 0.
 */
class CarsItem(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val degree: Float = 0f,
    @SerializedName("is_free")
    val isFree: Boolean = false
)
