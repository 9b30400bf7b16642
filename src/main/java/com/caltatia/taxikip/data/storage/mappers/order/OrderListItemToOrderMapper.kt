/*
 * Converts one entry of a server order list into the cached Order model, reading fewer fields than
 * the full order mapper. It sets the shared formatter's zone from the whole-hour offset and
 * formats the order time. It then copies status, payment type, order type, tariff name, cost and
 * delivery type, and passes the addresses to the injected address mapper. Route, car, tariff id,
 * settings and payment ids are not set here.
 */
package com.caltatia.taxikip.data.storage.mappers.order

import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.network.response.order.OrderListItem
import com.caltatia.taxikip.data.storage.EntityMapper
import com.caltatia.taxikip.data.storage.mappers.order.AddressItemToAddressMapper.AddressWithCityItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class OrderListItemToOrderMapper(private val addressItemToAddressMapper: AddressItemToAddressMapper) :
    EntityMapper<OrderListItem, Order> {

    /**
     * The formatter is shared across calls and its zone is reassigned each time, so the zone must
     * be set before formatting.
     */
    private val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

    override fun responseToCached(item: OrderListItem): Order = with(item) {
        val cachedOrder = Order()
        with(cachedOrder) {
            orderId = item.orderId.toString()
            orderNumber = item.orderNumber ?: ""
            // Offset comes in seconds; whole hours are turned into a "GMT±h" zone id
            val offsetInHours: Double = ((item.timeOffset ?: 0L) / 3600).toDouble()
            val offsetText: String = offsetInHours.toString()
            // A missing offset becomes 0, which selects plain "GMT".
            formatter.timeZone =
                if (offsetInHours.compareTo(0.0) == 0) {
                    TimeZone.getTimeZone("GMT")
                } else {
                    // Long division drops any partial hour, so 10800 s and 12600 s both give 3.0,
                    // whose part before the dot gives "GMT+3".
                    val dotIndex: Int = offsetText.indexOf(".")
                    val hours: String = offsetText.substring(0, dotIndex)
                    val zoneId = when {
                        offsetInHours > 0.0 -> "GMT+$hours"
                        else -> "GMT$hours"
                    }
                    TimeZone.getTimeZone(zoneId)
                }
            // A missing order time becomes 0, so the result is the epoch start formatted in the
            // chosen zone.
            val date = Date((item.orderTime ?: 0L) * 1000)
            createTime = date.time
            orderTime = formatter.format(date)
            status = item.statusGroup
            statusId = item.statusId.toString()
            statusLabel = item.statusName ?: ""
            // Only rejected orders get a statusDescription here; completed ones get fixCost from
            // the estimated price.
            when {
                status == "rejected" -> {
                    statusDescription = item.statusDescription
                }
                status == "completed" -> {
                    fixCost = item.predvPrice
                }
            }
            // Only the payment type is copied, and a null payment leaves it null.
            paymentType = item.payment?.type
            // The check uses clientOfferedPrice: a non-empty value on a "new" order gives
            // TAXI_OFFERED, otherwise the server's orderType is kept.
            if (item.clientOfferedPrice.isNullOrEmpty().not()) {
                orderType = when {
                    status == "new" -> "TAXI_OFFERED"
                    else -> item.orderType
                }
            } else {
                orderType = item.orderType
            }
            tariffName = item.tariff?.name

            // The summary cost comes straight from the top-level field; no detailed cost block is
            // consulted.
            summaryCost = item.summaryCost
            deliveryType = item.cart?.deliveryType
            addresses =
                addressItemToAddressMapper.responseToCachedList(item.address.map {
                    AddressWithCityItem(
                        item.cityId?.toString() ?: "",
                        it
                    )
                })
        }
        cachedOrder
    }

}
