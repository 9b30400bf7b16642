package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

class CreateOrderResult(
    @SerializedName("order_id")
    val orderId: Int? = null,
    /** 1 while the order waits for an online prepayment. */
    @SerializedName("waiting_for_prepayment")
    val waitingForPrepayment: Int? = null,
    /** The status group of the new order, such as "new" or "pre_order". */
    val type: String = "",
    @SerializedName("order_number")
    val orderNumber: String? = null
)
