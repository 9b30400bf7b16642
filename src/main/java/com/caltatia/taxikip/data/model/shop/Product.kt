package com.caltatia.taxikip.data.model.shop

import com.caltatia.taxikip.data.model.base.IHasId

/**
 * count is how many of the product are in the cart. propertyIds name the filter properties
 * the product has.
 */
class Product(
    val productId: String,
    val name: String,
    val providerId: String?,
    val sectionId: String?,
    val typeId: String = "",
    val price: String = "0",
    val image: String = "",
    val propertyIds: List<String> = emptyList()
) : IHasId {
    var count: Int = 0

    override val uniqueId: String
        get() = "Product_$productId"

    override fun uniqueValue() = (name + price + image + count).hashCode()
}
