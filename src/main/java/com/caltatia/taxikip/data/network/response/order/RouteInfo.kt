package com.caltatia.taxikip.data.network.response.order

/**
 * Each point is [latitude, longitude].
 */
class RouteInfo(
    val route: List<List<Double>>? = null
)
