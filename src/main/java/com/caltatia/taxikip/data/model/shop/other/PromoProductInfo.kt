/*
 * Holds a product id plus an image and a name, which both default to empty strings.
 */
package com.caltatia.taxikip.data.model.shop.other

data class PromoProductInfo(
    var productId: String,
    var image: String = "",
    var name: String = ""
)
