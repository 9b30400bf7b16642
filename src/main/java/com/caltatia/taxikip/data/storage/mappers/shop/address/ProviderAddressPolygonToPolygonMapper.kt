package com.caltatia.taxikip.data.storage.mappers.shop.address

import com.caltatia.taxikip.data.network.response.shop.ProviderAddressPolygonItem
import com.caltatia.taxikip.data.storage.EntityMapper
import com.google.android.gms.maps.model.LatLng

class ProviderAddressPolygonToPolygonMapper : EntityMapper<ProviderAddressPolygonItem, List<LatLng>> {
    /**
     * The address and provider whose areas are being mapped; ProviderAddressItemToProviderAddress
     * sets them before each address. The points themselves carry no ids.
     */
    var addressId: String = ""
    var providerId: String = ""

    override fun responseToCached(item: ProviderAddressPolygonItem): List<LatLng> =
        item.points.map { LatLng(it[0], it[1]) }
}
