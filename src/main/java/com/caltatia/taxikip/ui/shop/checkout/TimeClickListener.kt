/*
 * Opens the delivery interval dialog on a debounced click. The dialog is given an
 * IntervalSelectorListener, through which it reads order data and reports the chosen interval.
 */
package com.caltatia.taxikip.ui.shop.checkout

import android.view.View

import com.caltatia.taxikip.ui.dialog.date_interval_selection.IntervalSelectionDialog
import com.caltatia.taxikip.util.isNotShowing
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.DebouncingClickListener

class TimeClickListener(rateLimitMillis: Long, val activity: ShopCheckoutActivity) : DebouncingClickListener(rateLimitMillis) {
    override fun doClick(v: View) {
        // If the stored dialog is already showing, the click does nothing. Otherwise a fresh
        // dialog replaces the stored one.
        if (activity.dialogTimeSelection.isNotShowing()) {
            activity.dialogTimeSelection = IntervalSelectionDialog(IntervalSelectorListener(activity))
            activity.dialogTimeSelection?.show(activity.supportFragmentManager)
        }
    }
}
