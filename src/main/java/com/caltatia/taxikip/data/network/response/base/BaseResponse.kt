package com.caltatia.taxikip.data.network.response.base

/**
 * The envelope every answer shares: info is "OK" (or absent) on success, otherwise an error code
 * such as "BAD_MIN_PRE_ORDER_TIME_TARIFF", and the answer's result is then null.
 */
open class BaseResponse {
    val info: String? = null
}
