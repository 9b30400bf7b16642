/*
 * The costing answer before ordering, wrapping the estimate in PrepareOrderResult.
 */
package com.caltatia.taxikip.data.network.response.order

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class PrepareOrderResponse(
    val result: PrepareOrderResult? = null
) : BaseResponse()
