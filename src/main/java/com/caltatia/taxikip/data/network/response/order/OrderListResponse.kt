package com.caltatia.taxikip.data.network.response.order

import com.caltatia.taxikip.data.network.response.base.BaseResponse

/**
 * The client's active orders.
 */
class OrderListResponse(
    val result: List<OrderListItem> = emptyList()
) : BaseResponse()
