/*
 * The city's tariffs as TariffResponse items, an empty list when none arrive.
 */
package com.caltatia.taxikip.data.network.response.tenant.tariff

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class TariffListResponse(
    val result: List<TariffResponse> = emptyList()
) : BaseResponse()
