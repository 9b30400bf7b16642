/*
 * A city that AppConfig offers; configId is empty unless given.
 */
package com.caltatia.taxikip.data.model.tenant.config

class ScreenCity(
    val cityId: String,
    val configId: String = ""
)
