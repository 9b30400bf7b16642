/*
 * Lists the three delivery modes: DELIVERY, PICKUP and INSIDE.
 */
package com.caltatia.taxikip.data.model.shop.other

enum class DeliveryType {
    DELIVERY,
    PICKUP,
    INSIDE
}
