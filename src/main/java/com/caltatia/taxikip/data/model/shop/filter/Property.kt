package com.caltatia.taxikip.data.model.shop.filter

/**
 * A product property the catalog can be filtered by.
 */
class Property(
    val propertyId: String,
    val name: String
)
