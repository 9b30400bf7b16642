/*
 * Turns provider addresses into generic Address objects marked as AUTOCOMPLETE and carrying the
 * city id. The list form also stores each address's index in the input list.
 */
package com.caltatia.taxikip.data.storage.mappers.shop

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.data.storage.EntityMapper
import com.caltatia.taxikip.util.business.BusinessUtils

class ProviderAddressToAddressMapper : EntityMapper<ProviderAddress, Address> {

    override fun responseToCached(item: ProviderAddress): Address {
        val address = Address(item.city, item.street, item.house, item.housing, item.porch, item.lat, item.lon, item.label)
        address.useType = "AUTOCOMPLETE"
        address.cityId = item.cityId
        return address
    }

    /**
     * The hash is computed last, after position is assigned, so it sees every other field. For
     * example, the third address in the list gets position 2.
     */
    override fun responseToCachedList(list: List<ProviderAddress>): List<Address> {
        return list.mapIndexed { index, providerAddress ->
            providerAddress.run {
                val mapped = responseToCached(this)
                mapped.position = index
                mapped.hash = BusinessUtils.addressHashString(mapped)
                mapped
            }
        }
    }
}
