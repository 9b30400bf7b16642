package com.caltatia.taxikip.data.model.shop

/**
 * additiveIds joins the ids of additiveList in the same order.
 */
class CartItem(
    val productId: String,
    val typeId: String,
    val productName: String,
    val typeName: String,
    val additiveList: List<Additive>,
    var quantity: Int,
    val typeCost: String,
    val providerId: String
) {
    var additiveIds: String = ""
}
