/*
 * Sends every click that gets past the debounce to ShopCheckoutActivity.onAddressSelectorClicked.
 * The clicked view is ignored, so one instance can serve several views.
 */
package com.caltatia.taxikip.ui.shop.checkout

import android.view.View

import com.caltatia.taxikip.util.ui.DebouncingClickListener

/**
 * Rate-limited by millis; shares its handler with AddressSelectorTapClickListener.
 */
internal class AddressSelectorClickListener(val millis: Long, val activity: ShopCheckoutActivity) : DebouncingClickListener(millis) {

    override fun doClick(view: View) {
        activity.onAddressSelectorClicked()
    }
}
