package com.caltatia.taxikip.data.network.response.order

import com.caltatia.taxikip.data.network.response.base.BaseResponse

/**
 * The answer to an action on an order (reject, tips, callback, referral): result 1 means done.
 */
class OrderActionResponse(
    val result: Int? = null
) : BaseResponse()
