/*
 * The tariff groups; TariffResponse.tariffGroupId refers to a TariffGroupResponse.groupId.
 */
package com.caltatia.taxikip.data.network.response.tenant.tariff

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class TariffGroupListResponse(
    val result: List<TariffGroupResponse> = emptyList()
) : BaseResponse()
