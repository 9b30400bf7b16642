/*
 * The list of piers, each with its id and coordinates; BoatItem.pierId refers to a
 * PierItem.pierId.
 */
package com.caltatia.taxikip.data.network.response.boats

import com.caltatia.taxikip.data.network.response.base.BaseResponse
import com.google.gson.annotations.SerializedName

class PierListResponse(
    val result: List<PierItem> = emptyList()
) : BaseResponse()

/**
 * Missing coordinates read as 0.0, as in CarsItem.
 */
class PierItem(
    @SerializedName("pier_id")
    val pierId: String = "",
    val name: String = "",
    val description: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0
)
