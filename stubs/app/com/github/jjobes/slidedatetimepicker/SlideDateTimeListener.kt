// Stand-in for SlideDateTimeListener of the SlideDateTimePicker library (not served by the
// package registries reachable here): only the members the app uses.
package com.github.jjobes.slidedatetimepicker

import java.util.Date

abstract class SlideDateTimeListener {

    abstract fun onDateTimeSet(date: Date)
}
