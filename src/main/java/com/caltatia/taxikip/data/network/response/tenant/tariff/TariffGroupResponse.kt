/*
 * A group of tariffs, matched by groupId against TariffResponse.tariffGroupId.
 */
package com.caltatia.taxikip.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

class TariffGroupResponse(
    @SerializedName("group_id")
    val groupId: String = "",
    val name: String = ""
)
