package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * The tariff of an order, not the tariff list entry (see TariffResponse).
 */
class Tariff(
    @SerializedName("tariff_id")
    val tariffId: String? = null,
    val name: String? = null
)
