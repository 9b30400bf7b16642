package com.caltatia.taxikip.ui.main.provider

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.google.android.gms.maps.model.LatLng

/**
 * The first of the provider's enabled shops that delivers to the point (it lies in one of the
 * shop's delivery polygons), or null when none does.
 */
fun Provider.deliveryAddressAt(point: LatLng): ProviderAddress? = address.firstOrNull { shop ->
    shop.isAddressEnabled && "delivery" in shop.typeDelivery.split(",") && shop.polygons.any { it.encloses(point) }
}

/** Ray casting: true when the point lies inside the polygon. */
private fun List<LatLng>.encloses(point: LatLng): Boolean {
    var inside = false
    forEachIndexed { i, a ->
        val b = this[(i + size - 1) % size]
        if ((a.latitude > point.latitude) != (b.latitude > point.latitude) &&
            point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude
        ) inside = !inside
    }
    return inside
}

/** The address in one line: label, street and house, leaving out empty and repeated parts. */
fun Address.oneLine(): String = listOf(label, street, house).filter(String::isNotEmpty).distinct().joinToString(", ")
