/*
 * The available time intervals as a list of TimeIntervalResponse, empty when result is absent.
 */
package com.caltatia.taxikip.data.network.response.shop

import com.caltatia.taxikip.data.network.response.base.BaseResponse
import com.caltatia.taxikip.data.network.response.order.TimeIntervalResponse

class IntervalListResponse(
    val result: List<TimeIntervalResponse> = emptyList()
) : BaseResponse()
