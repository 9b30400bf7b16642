package com.caltatia.taxikip.data.network.response.geo

import com.caltatia.taxikip.data.network.response.base.BaseResponse

/**
 * One result per car, in the order the cars were sent.
 */
class DistanceMatrixResponse(
    val results: List<DistanceMatrixItem> = emptyList()
) : BaseResponse()
