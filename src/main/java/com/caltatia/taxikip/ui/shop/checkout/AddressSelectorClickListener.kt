package com.caltatia.taxikip.ui.shop.checkout

import android.view.View

import com.caltatia.taxikip.util.ui.DebouncingClickListener

/**
 * Rate-limited by mills; shares its handler with AddressSelectorTapClickListener.
 */
internal class AddressSelectorClickListener(val mills: Long, val activity: ShopCheckoutActivity) : DebouncingClickListener(mills) {

    override fun doClick(view: View) {
        activity.onAddressSelectorClicked()
    }
}
