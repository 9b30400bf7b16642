package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * One entry of the client's order list; the keys are those of OrderInfo. Times are in seconds.
 */
class OrderListItem(
    @SerializedName("order_id")
    val orderId: Int? = null,
    @SerializedName("order_number")
    val orderNumber: String? = null,
    @SerializedName("time_offset")
    val timeOffset: Long? = null,
    @SerializedName("order_time")
    val orderTime: Long? = null,
    @SerializedName("status_group")
    val statusGroup: String = "",
    @SerializedName("status_id")
    val statusId: Int? = null,
    @SerializedName("status_name")
    val statusName: String? = null,
    @SerializedName("status_description")
    val statusDescription: String? = null,
    @SerializedName("predv_price")
    val predvPrice: String? = null,
    val payment: Payment? = null,
    @SerializedName("client_offered_price")
    val clientOfferedPrice: String? = null,
    @SerializedName("order_type")
    val orderType: String? = null,
    val tariff: Tariff? = null,
    @SerializedName("summary_cost")
    val summaryCost: String? = null,
    val cart: Cart? = null,
    val address: List<AddressItem> = emptyList(),
    @SerializedName("city_id")
    val cityId: Int? = null
)
