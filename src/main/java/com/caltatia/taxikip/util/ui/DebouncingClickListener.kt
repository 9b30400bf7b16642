package com.caltatia.taxikip.util.ui

import android.os.SystemClock
import android.view.View

/**
 * Passes a click on to doClick unless the previous one it passed came less than rateLimitMillis ago.
 */
abstract class DebouncingClickListener(private val rateLimitMillis: Long) : View.OnClickListener {

    private var lastClickTime = 0L

    abstract fun doClick(v: View)

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < rateLimitMillis) return
        lastClickTime = now
        doClick(v)
    }
}
