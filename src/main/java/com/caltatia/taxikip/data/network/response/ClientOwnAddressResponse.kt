/*
 * Carries the client's saved addresses as the result of a BaseResponse.
 */
package com.caltatia.taxikip.data.network.response

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class ClientOwnAddressResponse(
    val result: List<ClientOwnAddressItem>
) : BaseResponse()
