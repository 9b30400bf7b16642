/*
 * Handles a debounced tap on the passenger control. If orderForYourself is set, it opens the
 * passenger picker; otherwise it clears the passenger.
 */
package com.caltatia.taxikip.ui.shop.checkout

import android.view.View

import com.caltatia.taxikip.ui.dialog.passenger.SelectPassengerDialog
import com.caltatia.taxikip.util.isNotShowing
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.DebouncingClickListener

class PassengerClickListener(rateLimitMillis: Long, val activity: ShopCheckoutActivity) : DebouncingClickListener(rateLimitMillis) {
    override fun doClick(view: View) {
        if (activity.orderForYourself) {
            // A new picker is made only when none is showing. It is seeded with the presenter's
            // passengerFriend and stored on the activity.
            if (activity.passengerDialog.isNotShowing()) {
                activity.passengerDialog = SelectPassengerDialog(activity.presenter.passengerFriend, PassengerSelectedListener(activity))
                activity.passengerDialog?.show(activity.supportFragmentManager)
            }
        } else {
            // Null is the same value PassengerSelectedListener passes on when the picker returns
            // no passenger.
            activity.presenter.updatePassenger(null)
        }
    }
}
