package com.caltatia.taxikip.data.network.response.shop

import com.caltatia.taxikip.data.network.response.base.BaseResponse
import com.google.gson.annotations.SerializedName

class PromoCheckResponse(
    val result: PromoCheckResult? = null
) : BaseResponse()

/**
 * promoActive is "1" when the code applies; discount is in percent.
 */
class PromoCheckResult(
    @SerializedName("promo_active")
    val promoActive: String? = null,
    val discount: String? = null
)
