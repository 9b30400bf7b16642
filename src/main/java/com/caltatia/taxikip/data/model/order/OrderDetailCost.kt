package com.caltatia.taxikip.data.model.order

import com.google.gson.annotations.SerializedName

/**
 * Read by Gson as the detail_cost_info field of OrderInfo.
 */
data class OrderDetailCost(
    @SerializedName("summary_cost")
    val summaryCost: String? = null
)
