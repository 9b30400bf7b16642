/*
 * Links a contact type to the city with that cityId.
 */
package com.caltatia.taxikip.data.model.tenant

class CityContact(
    val cityId: String,
    val type: String
)
