/*
 * One additive of a cart line, with its cost as a string.
 */
package com.caltatia.taxikip.data.network.response.order

class AdditiveResponse(
    val id: String = "",
    val name: String = "",
    val cost: String = ""
)
