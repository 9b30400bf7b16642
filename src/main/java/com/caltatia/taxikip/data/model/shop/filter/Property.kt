/*
 * A filter property; Product.propertyIds hold these propertyId values.
 */
package com.caltatia.taxikip.data.model.shop.filter

class Property(
    val propertyId: String,
    val name: String
)
