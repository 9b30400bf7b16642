package com.caltatia.taxikip.util

import android.content.Context
import timber.log.Timber

/**
 * No analytics service is wired in this build, so events only go to the log.
 */
object AnalyticsHelper {

    fun pushEvent(context: Context, event: String, params: Map<String, String>) {
        Timber.i("Event %s: %s", event, params)
    }
}
