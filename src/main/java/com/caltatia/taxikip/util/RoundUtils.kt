package com.caltatia.taxikip.util

import java.math.BigDecimal
import java.math.RoundingMode

object RoundUtils {

    /**
     * Rounds half up to two decimals and drops trailing zeros: 12.0 gives "12", 12.345 gives
     * "12.35".
     */
    fun roundPrice(value: Double): String =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /**
     * The same for a number sent as text. Null or text that is not a number gives "".
     */
    fun roundPrice(value: String?): String = value?.toDoubleOrNull()?.let { roundPrice(it) } ?: ""
}
