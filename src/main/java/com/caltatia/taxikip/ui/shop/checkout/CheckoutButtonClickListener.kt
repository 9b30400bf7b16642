/*
 * Checks the checkout state on a debounced click. It then either shows a snackbar for the first
 * problem, starts card binding, or creates the order.
 */
package com.caltatia.taxikip.ui.shop.checkout

import android.view.View

import androidx.cardview.widget.CardView

import com.caltatia.taxikip.R
import com.caltatia.taxikip.util.ui.DebouncingClickListener
import com.caltatia.taxikip.util.ui.UiUtils

class CheckoutButtonClickListener(rateLimitMillis: Long, val activity: ShopCheckoutActivity) : DebouncingClickListener(rateLimitMillis) {
    override fun doClick(view: View) {
        val paymentType = activity.presenter.profile.paymentType

        // The checks run in a fixed order: address, then time, then payment. Only the first
        // failure is reported.
        if(!activity.correctAddressSelected) {
            val snackBarText = activity.getString(R.string.error_choose_another_address)
            UiUtils.showSnackBar(snackBarText, activity)
        } else if(!activity.correctTimeSelected) {
            val snackBarText = activity.getString(R.string.error_choose_other_time)
            UiUtils.showSnackBar(snackBarText, activity)
        } else if(!activity.correctPaymentSelected) {
            // When payment is not yet valid, the TEMP_CARD_BINDING_ON_CREATION type starts card
            // binding instead of showing the payment snackbar.
            if (paymentType == "TEMP_CARD_BINDING_ON_CREATION") {
                activity.presenter.addCard(true)
            } else {
                val snackBarText = activity.getString(R.string.payment_type_select)
                UiUtils.showSnackBar(snackBarText, activity)
            }
        } else if (paymentType == "TEMP_CARD_BINDING_ON_CREATION" && !activity.presenter.tariff.prepaymentRequired) {
            activity.presenter.addCard(true)
        } else {
            activity.popupAddress?.dismiss()
            val addOrderButton = activity.findViewById<CardView>(R.id.action_button)
            // The address popup is dismissed and the order button is disabled before createOrder
            // runs. Nothing in this listener turns the button back on.
            addOrderButton.isEnabled = false
            activity.createOrder()
        }
    }
}
