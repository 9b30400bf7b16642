package com.caltatia.taxikip.data.network.response.boats

import com.caltatia.taxikip.data.network.response.base.BaseResponse
import com.google.gson.annotations.SerializedName

class BoatListResponse(
    val result: List<BoatItem> = emptyList()
) : BaseResponse()

/**
 * A boat of a boat tariff, moored at pierId; price is per hour.
 */
class BoatItem(
    @SerializedName("boat_id")
    val boatId: String = "",
    val name: String = "",
    val description: String = "",
    val photo: String = "",
    val capacity: Int = 0,
    val price: String = "",
    @SerializedName("pier_id")
    val pierId: String = ""
)
