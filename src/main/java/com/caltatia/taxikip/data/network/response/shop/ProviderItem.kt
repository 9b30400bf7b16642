package com.caltatia.taxikip.data.network.response.shop

import com.google.gson.annotations.SerializedName

/**
 * A shop provider with its addresses. Times are in minutes, sums in the city's currency.
 */
class ProviderItem(
    val id: String = "",
    val logo: String? = null,
    val name: String? = null,
    val description: String? = null,
    @SerializedName("average_cooking_time")
    val averageCookingTime: String? = null,
    @SerializedName("average_delivery_time")
    val averageDeliveryTime: String? = null,
    @SerializedName("cutlery_cost")
    val cutleryCost: String? = null,
    @SerializedName("add_cutlery")
    val addCutlery: String? = null,
    /** "1" when orders for a later day are taken. */
    @SerializedName("allow_pre_order")
    val allowPreOrder: String? = null,
    @SerializedName("pre_order_time")
    val preOrderTime: String = "0",
    @SerializedName("min_order_sum")
    val minOrderSum: String? = null,
    @SerializedName("catalog_type")
    val catalogType: String? = null,
    @SerializedName("items_image_format")
    val itemsImageFormat: String? = null,
    @SerializedName("promo_image")
    val promoImage: String? = null,
    val badge: String? = null,
    val address: List<ProviderAddressItem> = emptyList()
)
