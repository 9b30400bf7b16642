package com.caltatia.taxikip.util

import com.caltatia.taxikip.data.model.Profile
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone

object DateUtils {

    /**
     * The form of Order.orderTime, as the order mappers and DateTimeListener write it.
     */
    const val ORDER_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss"

    /**
     * Reads an order time back into a Date for the picker. The text is a wall-clock time and is
     * read in the device's zone, whatever the profile's city; null when it does not parse.
     */
    fun getFakeTimeFromString(time: String, profile: Profile): Date? =
        try {
            SimpleDateFormat(ORDER_TIME_FORMAT, Locale.getDefault()).parse(time)
        } catch (e: ParseException) {
            null
        }

    /**
     * Shortens an order time for display, e.g. "05.03.2024 14:30:00" gives "5 March, 14:30".
     * Text that does not parse is returned as it is.
     */
    fun covertStringToTime(time: String): String =
        try {
            SimpleDateFormat(ORDER_TIME_FORMAT, Locale.getDefault()).parse(time)
                ?.let { SimpleDateFormat("d MMMM, HH:mm", Locale.getDefault()).format(it) }
                ?: time
        } catch (e: ParseException) {
            time
        }

    /**
     * A copy of format that writes times at offset seconds from GMT; the given format is left as
     * it is.
     */
    fun formatWithOffset(format: SimpleDateFormat, offset: Int): DateFormat =
        (format.clone() as SimpleDateFormat).apply { timeZone = SimpleTimeZone(offset * 1000, "GMT") }
}
