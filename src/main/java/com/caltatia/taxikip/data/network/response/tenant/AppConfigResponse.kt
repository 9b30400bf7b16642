package com.caltatia.taxikip.data.network.response.tenant

import com.caltatia.taxikip.data.network.response.base.BaseResponse
import com.google.gson.annotations.SerializedName

/**
 * The app configuration: the ids of the cities this app offers.
 */
class AppConfigResponse(
    val result: AppConfigResult? = null
) : BaseResponse()

class AppConfigResult(
    @SerializedName("city_ids")
    val cityIds: List<String> = emptyList()
)
