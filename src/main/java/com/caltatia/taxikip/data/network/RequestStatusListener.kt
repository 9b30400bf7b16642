package com.caltatia.taxikip.data.network

/**
 * Callers ask for a repeat of the failed request with onRepeat.
 */
interface RequestStatusListener {
    fun onRepeat() {}
}
