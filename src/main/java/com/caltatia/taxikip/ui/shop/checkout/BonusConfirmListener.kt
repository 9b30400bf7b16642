/*
 * On confirmation, tells the presenter to refresh its bonus count and then to recompute the order
 * price, in that order.
 */
package com.caltatia.taxikip.ui.shop.checkout

import com.caltatia.taxikip.ui.dialog.bonus_selection.BonusSelectionDialog

class BonusConfirmListener(private val activity: ShopCheckoutActivity) : BonusSelectionDialog.OnConfirmListener {
    override fun onConfirm(bonusCount: Int) {
        activity.presenter.refreshBonusCount()
        activity.presenter.getOrderPrice()
    }
}
