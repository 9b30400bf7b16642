/*
 * Geocoder hits come under the key results, an empty list when absent.
 */
package com.caltatia.taxikip.data.network.response.geo

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class ReverseResponse(
    val results: List<ReverseItem> = emptyList()
) : BaseResponse()
