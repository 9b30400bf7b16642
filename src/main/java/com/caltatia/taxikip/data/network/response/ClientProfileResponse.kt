/*
 * BaseResponse carrying a profile result, which stays null if absent.
 */
package com.caltatia.taxikip.data.network.response

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class ClientProfileResponse(
    var result: ClientProfileResult? = null
) : BaseResponse()
