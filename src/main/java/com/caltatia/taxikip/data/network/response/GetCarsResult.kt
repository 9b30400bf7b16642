/*
 * Holds the car list, which is empty rather than null when the cars key is omitted.
 */
package com.caltatia.taxikip.data.network.response

data class GetCarsResult(
    var cars: List<CarsItem> = emptyList()
)
