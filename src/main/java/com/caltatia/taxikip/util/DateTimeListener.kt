package com.caltatia.taxikip.util

import com.caltatia.taxikip.data.model.Profile
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hands the picked date on as an order time string (DateUtils.ORDER_TIME_FORMAT), the form
 * DateUtils.getFakeTimeFromString reads back. Like it, the time does not depend on the profile.
 */
class DateTimeListener(profile: Profile, private val action: OnAction) : SlideDateTimeListener() {

    override fun onDateTimeSet(date: Date) {
        action.setTime(SimpleDateFormat(DateUtils.ORDER_TIME_FORMAT, Locale.getDefault()).format(date))
    }

    interface OnAction {
        fun setTime(orderTime: String)
    }
}
