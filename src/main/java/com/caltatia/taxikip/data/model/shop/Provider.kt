/*
 * A shop provider with its catalog and pre-order settings; address and preOrderDaysCount are set
 * after construction, so until then the address list is empty and the day count is null.
 */
package com.caltatia.taxikip.data.model.shop

import com.caltatia.taxikip.data.model.shop.address.ProviderAddress

class Provider(
    val id: String,
    val logo: String,
    val name: String,
    val description: String,
    val averageCookingTime: String,
    val averageDeliveryTime: String,
    val cutleryCost: String,
    val addCutlery: String?,
    val allowPreOrder: Boolean,
    val timeBeforePreOrder: Int,
    val minSum: String?,
    val catalogType: String,
    val itemsImageFormat: String,
    val promoImageUrl: String,
    val badge: String?
) {
    var address: List<ProviderAddress> = emptyList()
    var preOrderDaysCount: Int? = null
}
