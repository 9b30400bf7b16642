/*
 * A search suggestion: an address and its kind, both possibly null.
 */
package com.caltatia.taxikip.data.network.response.geo

import com.caltatia.taxikip.data.network.response.order.AddressItem

class AutocompleteItem(
    val address: AddressItem? = null,
    val type: String? = null
)
