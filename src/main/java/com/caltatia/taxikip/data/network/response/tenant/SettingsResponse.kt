package com.caltatia.taxikip.data.network.response.tenant

import com.caltatia.taxikip.data.network.response.base.BaseResponse

/**
 * The tenant's settings for a city, each a name and its value ("1"/"0" for a flag).
 */
class SettingsResponse(
    val result: List<SettingItem> = emptyList()
) : BaseResponse()

class SettingItem(
    val name: String = "",
    val value: String = ""
)
