/*
 * One saved client address: numeric id, type string and non-null address.
 */
package com.caltatia.taxikip.data.network.response

import com.caltatia.taxikip.data.network.response.order.AddressItem

class ClientOwnAddressItem(
    val id: Int,
    val type: String,
    val address: AddressItem
)
