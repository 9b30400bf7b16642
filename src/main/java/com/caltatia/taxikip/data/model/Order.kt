package com.caltatia.taxikip.data.model

import com.caltatia.taxikip.data.model.order.OrderSettings
import com.google.android.gms.maps.model.LatLng

/**
 * id is the local id the repository gives; orderId is the server's id, empty until the order is
 * created there. The order being prepared on the main screen has the status "temp".
 */
class Order(var status: String = "") {
    var id: Int = 0
    var orderId: String = ""
    var orderNumber: String = ""
    var createTime: Long = 0L
    var orderTime: String = ""
    var statusId: String = ""
    var statusLabel: String = ""
    var statusDescription: String? = null
    var fixCost: String? = null
    var routeList: List<LatLng> = emptyList()
    var car: String = ""
    var driver: String = ""
    var photo: String = ""
    var carObject: Car? = null
    var paymentType: String? = null
    var pan: String? = null
    var companyId: String? = null
    var orderType: String? = null
    var tariffId: String = ""
    var tariffName: String? = null
    var tariffType: String = ""
    var deliveryType: String? = null
    var cityId: String? = null
    var settings: OrderSettings = OrderSettings(false)
    var summaryCost: String? = null
    var addresses: List<Address> = emptyList()
    var passenger: Passenger? = null
    var uuid: String = ""
    var comment: String = ""
    var promo: String? = null
}
