/*
 * Converts a full server order response into the app's cached Order model. The method first sets
 * the shared date formatter's time zone from the response's offset. It then formats the order time
 * in that zone and copies the status, route, car, payment, tariff and cost fields. Finally it
 * hands the order's addresses to the injected address mapper. Fields the response leaves out get
 * fallbacks such as empty text, zero coordinates or a false chat flag.
 */
package com.caltatia.taxikip.data.storage.mappers.order

import com.caltatia.taxikip.data.model.Car
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.order.OrderSettings
import com.caltatia.taxikip.data.network.response.order.OrderInfo
import com.caltatia.taxikip.data.storage.EntityMapper
import com.caltatia.taxikip.data.storage.mappers.order.AddressItemToAddressMapper.AddressWithCityItem
import com.google.android.gms.maps.model.LatLng
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class OrderInfoToOrderMapper(private val addressItemToAddressMapper: AddressItemToAddressMapper) :
    EntityMapper<OrderInfo, Order> {

    /**
     * One formatter lives as long as the mapper, and each call overwrites its time zone, so the
     * zone has to be set before format runs, as the method does.
     */
    private val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

    override fun responseToCached(item: OrderInfo): Order = with(item) {
        // Offset comes in seconds; whole hours are turned into a "GMT±h" zone id
        val offsetInHours: Double = (timeOffset / 3600).toDouble()
        val offsetText: String = offsetInHours.toString()
        formatter.timeZone =
            if (offsetInHours.compareTo(0.0) == 0) {
                TimeZone.getTimeZone("GMT")
            } else {
                // For a non-zero whole offset, Double.toString gives text like "-2.0", so cutting
                // at the dot leaves the signed hour count.
                val dotIndex: Int = offsetText.indexOf(".")
                val hours: String = offsetText.substring(0, dotIndex)
                val zoneId = when {
                    // Negative text already carries its minus sign, so only positive offsets get a
                    // "+": -7200 s gives "GMT-2" and 10800 s gives "GMT+3".
                    offsetInHours > 0.0 -> "GMT+$hours"
                    else -> "GMT$hours"
                }
                TimeZone.getTimeZone(zoneId)
            }
        // The server time is in seconds and Date needs milliseconds. createTime keeps the raw
        // instant, while orderTime is text in the offset zone, so a time of 0 with offset 10800
        // reads "01.01.1970 03:00:00".
        val date = Date(orderTime * 1000L)
        val cachedOrder = Order()
        with(cachedOrder) {
            orderId = item.orderId.toString()
            orderNumber = item.orderNumber ?: ""
            createTime = date.time
            orderTime = formatter.format(date)
            status = item.statusGroup
            statusId = item.statusId.toString()
            statusLabel = item.statusName ?: ""
            statusDescription = item.statusDescription
            when {
                cachedOrder.status == "rejected" -> {
                    statusDescription = item.statusDescription
                }
                // fixCost is filled from the estimated price only for completed orders.
                cachedOrder.status == "completed" -> {
                    fixCost = item.predvPrice
                }
            }
            val route = item.routeInfo?.route ?: emptyList()
            // With no route info or an empty route, routeList keeps whatever Order() starts with;
            // otherwise each point's index 0 is latitude and index 1 is longitude.
            if (route.isNotEmpty()) {
                routeList = route.map { LatLng(it[0], it[1]) }
            }
            if (item.carData != null) {
                car = item.carData.carDescription ?: ""
                driver = item.carData.driverFio ?: ""

                when {
                    "driver_photo" == "driver_photo" -> photo =
                        item.carData.driverPhoto ?: ""
                    "driver_photo" == "car_photo" -> photo = item.carData.carPhoto ?: ""
                }
                // Missing car coordinates fall back to 0.0 and a missing heading to 0f.
                carObject = Car(
                    item.carData.carLat ?: 0.0,
                    item.carData.carLon ?: 0.0, item.carData.degree ?: 0f
                )
            } else {
                carObject = null
            }
            if (item.payment != null) {
                paymentType = item.payment.type
                // A non-empty payment id goes to pan for CARD and to companyId for CORP_BALANCE;
                // any other type sets only paymentType.
                if (item.payment.paymentId.isNullOrEmpty().not()) {
                    if (item.payment.type == "CARD") {
                        pan = item.payment.paymentId
                    } else if (item.payment.type == "CORP_BALANCE") {
                        companyId = item.payment.paymentId
                    }
                }
            }
            // An order that has an offered price and is still "new" is marked TAXI_OFFERED; in
            // every other case the server's orderType is kept.
            if (item.offeredPrice.isNullOrEmpty().not()) {
                orderType = when {
                    status == "new" -> "TAXI_OFFERED"
                    else -> item.orderType
                }
            } else {
                orderType = item.orderType
            }
            tariffId = item.tariff?.tariffId ?: ""
            tariffName = item.tariff?.name
            deliveryType = item.cart?.deliveryType
            cityId = item.cityId?.toString()
            // Only a showOrderChat value of exactly 1 turns the chat on; missing settings give
            // false.
            settings = OrderSettings(
                item.settings?.showOrderChat == 1
            )
            // The summary cost from the detailed cost block wins when that block exists; otherwise
            // the top-level value is used.
            summaryCost = item.detailCostInfo.let { if (it != null) it.summaryCost else item.summaryCost }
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
