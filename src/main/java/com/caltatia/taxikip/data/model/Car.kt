package com.caltatia.taxikip.data.model

import com.caltatia.taxikip.data.model.map_objects.OnMapAttachable

/**
 * degree is the heading the map turns the car icon to.
 */
class Car(
    val lat: Double,
    val lon: Double,
    val degree: Float
) : OnMapAttachable {
    var isFree: Boolean = false
}
