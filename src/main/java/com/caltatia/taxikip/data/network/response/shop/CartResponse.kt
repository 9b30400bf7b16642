/*
 * The cart contents as CartResponseItem lines, an empty list when result is absent.
 */
package com.caltatia.taxikip.data.network.response.shop

import com.caltatia.taxikip.data.network.response.base.BaseResponse
import com.caltatia.taxikip.data.network.response.order.CartResponseItem

class CartResponse(
    val result: List<CartResponseItem> = emptyList()
) : BaseResponse()
