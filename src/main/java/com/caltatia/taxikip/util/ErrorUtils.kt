package com.caltatia.taxikip.util

import androidx.annotation.StringRes
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.network.ResponseError
import java.io.IOException

object ErrorUtils {

    /**
     * A server error gives the text of its code, an I/O failure the "no connection" text, anything
     * else the unknown-error text.
     */
    @StringRes
    fun getErrorDescription(throwable: Throwable): Int = when (throwable) {
        is ResponseError -> getErrorDescription(throwable.info)
        is IOException -> R.string.error_connecting_internet
        else -> R.string.error_unknown
    }

    /**
     * The text of a server error code; unknown codes give the unknown-error text.
     */
    @StringRes
    fun getErrorDescription(info: String?): Int = when (info) {
        "BAD_MIN_PRE_ORDER_TIME_TARIFF" -> R.string.error_bad_min_pre_order_time
        "QUEUE_IS_NOT_EXISTS" -> R.string.error_queue_is_not_exists
        "BAD_PARAM" -> R.string.error_bad_param
        "INTERNAL_ERROR" -> R.string.error_internal
        else -> R.string.error_unknown
    }
}
