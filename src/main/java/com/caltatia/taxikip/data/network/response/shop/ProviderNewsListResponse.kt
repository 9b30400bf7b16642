/*
 * One page of provider news, wrapped in ProviderNewsListResult.
 */
package com.caltatia.taxikip.data.network.response.shop

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class ProviderNewsListResponse(
    val result: ProviderNewsListResult? = null
) : BaseResponse()
