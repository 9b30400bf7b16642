package com.caltatia.taxikip.data.model

/**
 * A car model a tariff serves with. Checked models are left out of the cars request.
 */
class CarModel(
    val modelId: String,
    val tariffId: String,
    val brand: String,
    val model: String,
    var isChecked: Boolean = false
)
