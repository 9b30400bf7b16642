/*
 * Converts a provider from the shop network response into a stored Provider, defaulting absent
 * text fields, and then builds its address list through the injected address mapper. The caller
 * sets cityId before converting. That value and the provider id are pushed into the address
 * mapper, whose fields are shared across calls.
 */
package com.caltatia.taxikip.data.storage.mappers.shop

import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.network.response.shop.ProviderItem
import com.caltatia.taxikip.data.storage.EntityMapper

class ProviderItemToProviderMapper(private val providerAddressItemToProviderAddress: ProviderAddressItemToProviderAddress) : EntityMapper<ProviderItem, Provider> {
    var cityId: String = ""

    override fun responseToCached(item: ProviderItem): Provider {
        val mappedItem = Provider(
            id = item.id,
            logo = item.logo ?: "",
            name = item.name ?: "",
            description = item.description ?: "",
            averageCookingTime = item.averageCookingTime ?: "0",
            averageDeliveryTime = item.averageDeliveryTime ?: "0",
            cutleryCost = item.cutleryCost ?: "0.00",
            addCutlery = item.addCutlery,
            allowPreOrder = item.allowPreOrder == "1",
            timeBeforePreOrder = item.preOrderTime.toInt(),
            minSum = item.minOrderSum,
            catalogType = item.catalogType ?: "items",
            itemsImageFormat = item.itemsImageFormat ?: "rectangle",
            promoImageUrl = item.promoImage ?: "",
            badge = item.badge,
        )
        // The address mapper reads these two fields while converting, so they must be set before
        // the list call below.
        providerAddressItemToProviderAddress.providerId = item.id
        providerAddressItemToProviderAddress.cityId = cityId
        val addressList = providerAddressItemToProviderAddress.responseToCachedList(item.address)
        // Each resulting address is also tagged with this provider's id.
        for (address in addressList){
            address.providerId = item.id
        }
        mappedItem.address = addressList
        return mappedItem
    }
}
