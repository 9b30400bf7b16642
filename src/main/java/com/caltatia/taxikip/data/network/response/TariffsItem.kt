package com.caltatia.taxikip.data.network.response

import com.google.gson.annotations.SerializedName

/**
 * The costing answer for one tariff.
 */
class TariffsItem(
    @SerializedName("tariff_id")
    val tariffId: String? = null,
    @SerializedName("is_fix")
    val isFix: Boolean? = null,
    @SerializedName("summary_cost")
    val summaryCost: String? = null,
    @SerializedName("summary_cost_no_discount")
    val summaryCostNoDiscount: String? = null
)
