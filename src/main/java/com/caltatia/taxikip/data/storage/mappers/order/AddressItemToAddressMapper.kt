package com.caltatia.taxikip.data.storage.mappers.order

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.network.response.order.AddressItem
import com.caltatia.taxikip.data.storage.EntityMapper

/**
 * Absent fields become "". The address's own city_id wins; the city it was asked in (the
 * profile's or the order's) fills in when it has none. useType, position and hash are left to the
 * caller.
 */
class AddressItemToAddressMapper : EntityMapper<AddressItemToAddressMapper.AddressWithCityItem, Address> {

    override fun responseToCached(item: AddressWithCityItem): Address = with(item.address) {
        Address(
            city ?: "",
            street ?: "",
            house ?: "",
            housing ?: "",
            porch ?: "",
            lat ?: "",
            lon ?: "",
            label ?: ""
        ).also { it.cityId = if (cityId.isNullOrEmpty()) item.cityId else cityId }
    }

    class AddressWithCityItem(val cityId: String, val address: AddressItem)
}
