/*
 * An order's cart, read only for its delivery type string.
 */
package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

class Cart(
    @SerializedName("delivery_type")
    val deliveryType: String? = null
)
