package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

class OrderSettings(
    /** 1 when the order has a chat with the driver. */
    @SerializedName("show_order_chat")
    val showOrderChat: Int? = null
)
