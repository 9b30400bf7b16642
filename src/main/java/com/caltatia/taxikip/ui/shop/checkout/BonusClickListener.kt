/*
 * Opens the bonus selection dialog from checkout, but only when the tariff has bonus data.
 * Confirmation in that dialog goes back through BonusConfirmListener.
 */
package com.caltatia.taxikip.ui.shop.checkout

import android.view.View

import com.caltatia.taxikip.ui.dialog.bonus_selection.BonusSelectionDialog
import com.caltatia.taxikip.util.isNotShowing
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.DebouncingClickListener

class BonusClickListener(rateLimitMillis: Long, val activity: ShopCheckoutActivity) : DebouncingClickListener(rateLimitMillis) {
    override fun doClick(view: View) {
        val bonusData = activity.presenter.tariff.bonusData
        if (bonusData != null) {
            // Opens no second dialog while one is showing. Each time, a fresh dialog is built from
            // the current totalCost and stored on the activity, so the next click can check it.
            if (activity.dialogBonusSelection.isNotShowing()) {
                activity.dialogBonusSelection = BonusSelectionDialog(activity.totalCost, bonusData, BonusConfirmListener(activity))
                activity.dialogBonusSelection?.show(activity.supportFragmentManager)
            }
        }
    }
}
