/*
 * Pairs a historical address with an optional label; both default to null.
 */
package com.caltatia.taxikip.data.network.response

import com.caltatia.taxikip.data.network.response.order.AddressItem

data class ClientHistoryResult(
    val address: AddressItem? = null,
    val label: String? = null
)
