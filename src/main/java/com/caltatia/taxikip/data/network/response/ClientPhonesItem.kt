/*
 * Holds a single phone number string, null when the key is missing.
 */
package com.caltatia.taxikip.data.network.response

data class ClientPhonesItem(
    val phone: String? = null
)
