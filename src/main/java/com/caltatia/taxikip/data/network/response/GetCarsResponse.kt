/*
 * BaseResponse with a nullable result that wraps the cars list.
 */
package com.caltatia.taxikip.data.network.response

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class GetCarsResponse(
    var result: GetCarsResult? = null
) : BaseResponse()
