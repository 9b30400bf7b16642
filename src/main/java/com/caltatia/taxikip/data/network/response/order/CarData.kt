package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * The car and driver assigned to an order, with the car's last position and heading.
 */
class CarData(
    @SerializedName("car_description")
    val carDescription: String? = null,
    @SerializedName("driver_fio")
    val driverFio: String? = null,
    @SerializedName("driver_photo")
    val driverPhoto: String? = null,
    @SerializedName("car_photo")
    val carPhoto: String? = null,
    @SerializedName("car_lat")
    val carLat: Double? = null,
    @SerializedName("car_lon")
    val carLon: Double? = null,
    val degree: Float? = null
)
