package com.caltatia.taxikip.data.model.shop

/**
 * A delivery time interval. type groups the intervals of one date; value is the text shown.
 */
class OrderTimeInterval {
    var intervalId: String? = null
    var date: String? = null
    var value: String? = null
    var type: String? = null
    var soonTime: String? = null
}
