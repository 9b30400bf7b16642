package com.caltatia.taxikip.data.network.response.geo

/**
 * duration is the car's driving time to the point, in minutes.
 */
class DistanceMatrixItem(
    val duration: Int? = null
)
