/*
 * The client's balances; result stays null when the answer lacks it.
 */
package com.caltatia.taxikip.data.network.response.profile

import com.caltatia.taxikip.data.network.response.ClientBalancesResult
import com.caltatia.taxikip.data.network.response.base.BaseResponse

class ClientBalancesResponse(
    val result: ClientBalancesResult? = null
) : BaseResponse()
