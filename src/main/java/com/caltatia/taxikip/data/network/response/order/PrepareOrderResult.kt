/*
 * Holds the CostResult under cost_result, which is null when the key is absent.
 */
package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

class PrepareOrderResult(
    @SerializedName("cost_result")
    val costResult: CostResult? = null
)
