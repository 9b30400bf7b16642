/*
 * Holds the order_info object; orderInfo stays null when absent.
 */
package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

data class OrderInfoResult(
    @SerializedName("order_info")
    val orderInfo: OrderInfo? = null
)
