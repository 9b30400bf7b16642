/*
 * Maps a delivery-type string to DeliveryType: only exactly "delivery" and "inside" get their own
 * values, and every other string, including case variants, falls back to PICKUP.
 */
package com.caltatia.taxikip.data.storage.mappers.shop

import com.caltatia.taxikip.data.model.shop.other.DeliveryType
import com.caltatia.taxikip.data.storage.EntityMapper

class DeliveryTypeStrToDeliveryTypeMapper : EntityMapper<String, DeliveryType> {

    override fun responseToCached(item: String): DeliveryType {
        return if (item == "delivery"){
            DeliveryType.DELIVERY

        } else {
            if (item == "inside") DeliveryType.INSIDE
            else DeliveryType.PICKUP
        }
    }
}
