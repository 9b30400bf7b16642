package com.caltatia.taxikip.data.network.response.shop

/**
 * A delivery area: its outline, each point [latitude, longitude].
 */
class ProviderAddressPolygonItem(
    val points: List<List<Double>> = emptyList()
)
