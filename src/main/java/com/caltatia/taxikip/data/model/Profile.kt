package com.caltatia.taxikip.data.model

/**
 * An empty cityId means no city is chosen yet; map selects the map renderer.
 */
class Profile(
    var id: Long = 0L,
    var clientId: String = "",
    var phone: String = "",
    var name: String = "",
    var cityId: String = "",
    var balanceCurrency: String = "RUB",
    var authorized: Boolean = false,
    var paymentType: String = "CASH",
    var clientType: String = "base",
    var map: Int = 0
)
