package com.caltatia.taxikip.data.model.order

import com.caltatia.taxikip.data.model.base.IHasId

/**
 * A chat message of an order. time is in epoch milliseconds; type "2" is the client's own
 * message.
 */
class OrderChatItem(
    val text: String,
    val time: String,
    val type: String
) : IHasId {
    override val uniqueId: String
        get() = "OrderChatItem_${time}_$type"

    override fun uniqueValue() = text.hashCode()
}
