package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

class Payment(
    val type: String? = null,
    /** The card pan for CARD, the company id for CORP_BALANCE. */
    @SerializedName("payment_id")
    val paymentId: String? = null
)
