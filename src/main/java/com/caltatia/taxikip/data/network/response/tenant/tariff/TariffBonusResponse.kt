package com.caltatia.taxikip.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

/**
 * How much of an order of the tariff may be paid with bonuses.
 */
class TariffBonusResponse(
    @SerializedName("payment_method")
    val paymentMethod: String = "FULL",
    @SerializedName("max_payment_type")
    val maxPaymentType: String? = null,
    @SerializedName("max_payment")
    val maxPayment: String? = null
)
