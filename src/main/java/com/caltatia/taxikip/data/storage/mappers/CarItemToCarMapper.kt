/*
 * Builds a Car from a server car's lat, lon and degree, then copies isFree onto it with apply
 * before returning it.
 */
package com.caltatia.taxikip.data.storage.mappers

import com.caltatia.taxikip.data.model.Car
import com.caltatia.taxikip.data.network.response.CarsItem
import com.caltatia.taxikip.data.storage.EntityMapper

class CarItemToCarMapper : EntityMapper<CarsItem, Car> {

    override fun responseToCached(item: CarsItem): Car =
        Car(item.lat, item.lon, item.degree).apply { isFree = item.isFree }
}
