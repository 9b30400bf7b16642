/*
 * Wraps a list of past-address results in the shared BaseResponse envelope.
 */
package com.caltatia.taxikip.data.network.response

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class ClientHistoryAddressesResponse(
    val result: List<ClientHistoryResult>
) : BaseResponse()
