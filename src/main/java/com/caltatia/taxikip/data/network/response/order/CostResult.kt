package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * The estimate of one order. Time is in minutes, distance in kilometres, each route point is
 * [latitude, longitude]; promoActive is the server's verdict on the order's promo code.
 */
class CostResult(
    @SerializedName("summary_cost")
    val summaryCost: String? = null,
    @SerializedName("summary_cost_no_discount")
    val summaryCostNoDiscount: String? = null,
    @SerializedName("summary_time")
    val summaryTime: String? = null,
    @SerializedName("summary_distance")
    val summaryDistance: String? = null,
    @SerializedName("promo_active")
    val promoActive: String? = null,
    @SerializedName("route_line")
    val routeLine: List<List<Double>> = emptyList()
)
