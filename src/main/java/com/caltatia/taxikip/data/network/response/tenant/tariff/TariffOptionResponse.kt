/*
 * A tariff option. optionId defaults to 0 and maxCount to 1, and cost may be null. Options nest
 * recursively, forming a tree of any depth.
 */
package com.caltatia.taxikip.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

class TariffOptionResponse(
    @SerializedName("option_id")
    val optionId: Long = 0L,
    val name: String = "",
    val cost: String? = null,
    @SerializedName("max_count")
    val maxCount: Int = 1,
    @SerializedName("is_required")
    val isRequired: Boolean = false,
    /** Nested options, chosen inside this one. */
    val options: List<TariffOptionResponse> = emptyList()
)
