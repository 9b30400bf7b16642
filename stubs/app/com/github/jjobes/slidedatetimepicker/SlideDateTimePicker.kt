// Stand-in for SlideDateTimePicker of the SlideDateTimePicker library (the fork with
// setNotShowNow, setLineColor and build(activity); not served by the package registries reachable
// here): only the members the app uses, working on the platform's date and time picker dialogs.
package com.github.jjobes.slidedatetimepicker

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.fragment.app.FragmentManager
import java.util.Calendar
import java.util.Date

/**
 * show() asks for a date, then a time, and passes the result (no later than maxDate) to the
 * listener.
 */
class SlideDateTimePicker private constructor(private val activity: Activity, private val builder: Builder) {

    fun show() {
        val picked = Calendar.getInstance().apply { time = builder.initialDate ?: Date() }

        DatePickerDialog(activity, { _, year, month, day ->
            picked.set(year, month, day)
            TimePickerDialog(activity, { _, hour, minute ->
                picked.set(Calendar.HOUR_OF_DAY, hour)
                picked.set(Calendar.MINUTE, minute)
                var date = picked.time
                builder.maxDate?.let { if (date.after(it)) date = it }
                builder.listener?.onDateTimeSet(date)
            }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), builder.is24HourTime).show()
        }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH)).apply {
            builder.maxDate?.let { datePicker.maxDate = it.time }
        }.show()
    }

    /**
     * The fragment manager, the colours and notShowNow are accepted as the library accepts them;
     * the platform dialogs have no use for them.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") fragmentManager: FragmentManager) {
        internal var listener: SlideDateTimeListener? = null
        internal var initialDate: Date? = null
        internal var maxDate: Date? = null
        internal var is24HourTime = false

        fun setListener(listener: SlideDateTimeListener) = apply { this.listener = listener }

        fun setInitialDate(initialDate: Date?) = apply { this.initialDate = initialDate }

        fun setMaxDate(maxDate: Date) = apply { this.maxDate = maxDate }

        fun setIs24HourTime(is24HourTime: Boolean) = apply { this.is24HourTime = is24HourTime }

        fun setNotShowNow(notShowNow: Boolean) = this

        fun setIndicatorColor(indicatorColor: Int) = this

        fun setLineColor(lineColor: Int) = this

        fun build(activity: Activity) = SlideDateTimePicker(activity, this)
    }
}
