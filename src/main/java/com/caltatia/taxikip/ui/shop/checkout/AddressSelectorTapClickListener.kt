package com.caltatia.taxikip.ui.shop.checkout

import android.view.View

import com.caltatia.taxikip.util.ui.DebouncingClickListener

/**
 * Rate-limited by mills; shares its handler with AddressSelectorClickListener.
 */
internal class AddressSelectorTapClickListener(val mills: Long, val activity: ShopCheckoutActivity) : DebouncingClickListener(mills) {

    override fun doClick(view: View) {
        activity.onAddressSelectorClicked()
    }
}
