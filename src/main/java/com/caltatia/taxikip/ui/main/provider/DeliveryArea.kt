package com.caltatia.taxikip.ui.main.provider

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.ui.other.maps.encloses
import com.google.android.gms.maps.model.LatLng

/**
 * The first of the provider's enabled shops that delivers to the point (it lies in one of the
 * shop's delivery polygons), or null when none does.
 */
fun Provider.deliveryAddressAt(point: LatLng): ProviderAddress? = address.firstOrNull { shop ->
    shop.isAddressEnabled && "delivery" in shop.typeDelivery.split(",") && shop.polygons.any { it.encloses(point) }
}

/** The address in one line: label, street and house, leaving out empty and repeated parts. */
fun Address.oneLine(): String = listOf(label, street, house).filter(String::isNotEmpty).distinct().joinToString(", ")
