/*
 * Converts a provider address from the shop network response into a stored ProviderAddress,
 * filling absent optional fields with defaults. The caller sets providerId and cityId first. Each
 * call copies the address id and providerId into the shared polygon mapper before its polygons are
 * converted, then copies cityId onto the result.
 */
package com.caltatia.taxikip.data.storage.mappers.shop

import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.data.network.response.shop.ProviderAddressItem
import com.caltatia.taxikip.data.storage.EntityMapper
import com.caltatia.taxikip.data.storage.mappers.shop.address.ProviderAddressPolygonToPolygonMapper
import com.caltatia.taxikip.util.CollectionHelper

class ProviderAddressItemToProviderAddress(
    private val polygonMapper: ProviderAddressPolygonToPolygonMapper,
    ) : EntityMapper<ProviderAddressItem, ProviderAddress> {
    /**
     * Both stay blank until the caller sets them, so an address converted earlier gets blank
     * values.
     */
    var providerId: String = ""
    var cityId: String = ""

    override fun responseToCached(item: ProviderAddressItem): ProviderAddress {
        // A null id, lat or lon throws NullPointerException. The polygon mapper state is
        // overwritten for every address, which is why its polygons are converted inside this same
        // call.
        polygonMapper.addressId = item.id!!
        polygonMapper.providerId = providerId
        val mappedItem =  ProviderAddress(
            lat = item.lat!!,
            lon = item.lon!!,
            id = item.id,
            isAddressEnabled = item.isAddressEnabled ?: true,
            disabledOrdersDescription =  item.disabledOrdersDescription?.trim() ?: "",
            typeDelivery = CollectionHelper.convertListToString(item.deliveryType, false),
            isOpen = item.isWorkingNow ?: false,
            label = item.label ?: "",
            city = item.city ?: "",
            street= item.street ?: "",
            house = item.house ?: "",
            housing = item.housing ?: "",
            periodRaw = handlePeriod(item.period),
            period = item.periodText,
            porch = item.porch ?: "",
            polygons = polygonMapper.responseToCachedList(item.polygons ?: listOf()),
        )
        mappedItem.cityId = cityId
        return mappedItem
    }

    /**
     * Keeps the period only when it has at least two characters: null, "" or "7" become "", while
     * "12" passes through unchanged.
     */
    private fun handlePeriod(period: String?): String{
        if (period.isNullOrEmpty())
            return ""
        if (period.length < 2) {
            return ""
        }
        return period
    }
}
