/*
 * One cart line as the server returns it: product and type, quantity, unit cost and the chosen
 * additives. Absent keys keep the defaults, and typeId alone stays null.
 */
package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

class CartResponseItem(
    @SerializedName("product_id")
    val productId: String = "",
    @SerializedName("type_id")
    val typeId: String? = null,
    @SerializedName("product_name")
    val productName: String = "",
    @SerializedName("type_name")
    val typeName: String = "",
    val quantity: Int = 0,
    @SerializedName("type_cost")
    val typeCost: String = "",
    @SerializedName("shop_provider")
    val shopProvider: String = "",
    @SerializedName("additive_array")
    val additiveArray: List<AdditiveResponse> = emptyList()
)
