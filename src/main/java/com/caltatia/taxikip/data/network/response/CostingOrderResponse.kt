/*
 * BaseResponse whose result holds the cost estimate for an order.
 */
package com.caltatia.taxikip.data.network.response

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class CostingOrderResponse(
    val result: CostingOrderResult
) : BaseResponse()
