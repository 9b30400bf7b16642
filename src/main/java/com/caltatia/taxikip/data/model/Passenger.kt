package com.caltatia.taxikip.data.model

/**
 * orderId is the server id of the order the passenger rides in.
 */
class Passenger(
    var name: String,
    var phone: String
) {
    var lastName: String = ""
    var orderId: String = ""
}
