/*
 * Wraps an order-info reply, adding result to BaseResponse's common fields.
 */
package com.caltatia.taxikip.data.network.response.order

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class OrderInfoResponse(
    val result: OrderInfoResult? = null
) : BaseResponse()
