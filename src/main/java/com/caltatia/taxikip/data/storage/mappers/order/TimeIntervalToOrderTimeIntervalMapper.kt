/*
 * Copies the five fields of a time-interval response unchanged into a new OrderTimeInterval, with
 * no conversion or fallback values.
 */
package com.caltatia.taxikip.data.storage.mappers.order

import com.caltatia.taxikip.data.model.shop.OrderTimeInterval
import com.caltatia.taxikip.data.network.response.order.TimeIntervalResponse
import com.caltatia.taxikip.data.storage.EntityMapper

class TimeIntervalToOrderTimeIntervalMapper : EntityMapper<TimeIntervalResponse, OrderTimeInterval> {

    override fun responseToCached(item: TimeIntervalResponse): OrderTimeInterval = with(item) {
        // Each call returns a fresh model whose fields are assigned directly from the response.
        OrderTimeInterval().apply {
            intervalId = item.intervalId
            date = item.date
            value = item.value
            type = item.type
            soonTime = item.soonTime
        }
    }
}
