package com.caltatia.taxikip.data.network.response.tenant

import com.caltatia.taxikip.data.network.response.base.BaseResponse
import com.google.gson.annotations.SerializedName

/**
 * The car models the city's tariffs serve with, each for one tariff.
 */
class CarModelListResponse(
    val result: List<CarModelItem> = emptyList()
) : BaseResponse()

class CarModelItem(
    @SerializedName("model_id")
    val modelId: String = "",
    @SerializedName("tariff_id")
    val tariffId: String = "",
    val brand: String = "",
    val model: String = ""
)
