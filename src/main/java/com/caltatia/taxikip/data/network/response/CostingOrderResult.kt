/*
 * Cost estimate: an optional route summary plus the tariff list from the tariffs key.
 */
package com.caltatia.taxikip.data.network.response

import com.google.gson.annotations.SerializedName

class CostingOrderResult(
    val general: General? = null,
    @SerializedName("tariffs")
    val tariffList: List<TariffsItem>
)
