/*
 * An additive of a cart item; its cost stays a string.
 */
package com.caltatia.taxikip.data.model.shop

class Additive(
    val additiveId: String,
    val name: String,
    val cost: String
)
