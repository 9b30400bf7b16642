package com.caltatia.taxikip.data.network.response.order

import com.caltatia.taxikip.data.model.order.OrderChatItem
import com.caltatia.taxikip.data.network.response.base.BaseResponse

/**
 * The messages of an order's chat, oldest first. Gson reads each item's text, time and type keys
 * straight into OrderChatItem.
 */
class ChatMessageListResponse(
    val result: List<OrderChatItem> = emptyList()
) : BaseResponse()
