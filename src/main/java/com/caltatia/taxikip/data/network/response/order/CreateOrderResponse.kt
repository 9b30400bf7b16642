/*
 * Wraps CreateOrderResult; check info through errorInfo before reading result.
 */
package com.caltatia.taxikip.data.network.response.order

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class CreateOrderResponse(
    val result: CreateOrderResult? = null
) : BaseResponse()
