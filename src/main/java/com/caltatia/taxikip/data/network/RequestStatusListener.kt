package com.caltatia.taxikip.data.network

/**
 * Callers ask for a repeat with onRepeat; a listener overrides either onRepeat or onRetry.
 */
interface RequestStatusListener {
    fun onRepeat() = onRetry()

    fun onRetry() {}
}
