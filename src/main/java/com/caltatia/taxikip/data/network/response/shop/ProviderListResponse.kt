/*
 * The shop providers, each with its addresses, come under result.
 */
package com.caltatia.taxikip.data.network.response.shop

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class ProviderListResponse(
    val result: List<ProviderItem> = emptyList()
) : BaseResponse()
