/*
 * Lists four payment types as radio buttons in the shared items layout. It checks the profile's
 * type and enables only the cash and corporate balance types. A tap on any enabled row reports
 * that type to the listener and closes the dialog, so no confirm step is needed.
 */
package com.caltatia.taxikip.ui.payment

import android.app.Dialog
import android.view.View
import android.widget.RadioButton
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.ui.dialog.BaseDialogListener
import com.caltatia.taxikip.util.business.BusinessUtils
import kotlinx.android.synthetic.main.dialog_items.view.*
import org.koin.android.ext.android.inject

/**
 * The payment types, the profile's one checked; a tap reports the type and closes. Card payment
 * needs a linked card and linking goes through billing, which answers unpaid here, so both card
 * types are shown disabled.
 */
class PaymentDialog : BaseDialog {

    private val profileRepository: ProfileRepository by inject()

    interface OnPaymentSelectedListener : BaseDialogListener {
        fun onPaymentSelected(paymentType: String)
    }

    constructor() : super()

    constructor(listener: OnPaymentSelectedListener) : this() {
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_items, null)
        dialog.setContentView(root)
        root.tv_title.text = getString(R.string.payment_type)
        // The text explains why the card rows cannot be chosen.
        root.tv_text.text = getString(R.string.card_linking_unavailable)
        // A tap already selects, so the confirm button is hidden.
        root.btn_confirm.visibility = View.GONE
        val current = profileRepository.profile.paymentType
        listOf("CASH", "CORP_BALANCE", "CARD", "TEMP_CARD_BINDING_ON_CREATION").forEach { type ->
            root.ll_items.addView(RadioButton(context).apply {
                text = BusinessUtils.getPaymentLabel(context, type, true)
                // When the profile's type is not one of the four, no row is checked.
                isChecked = type == current
                // Disabled rows take no clicks, so neither card type can be reported.
                isEnabled = type == "CASH" || type == "CORP_BALANCE"
                setOnClickListener {
                    (listener as? OnPaymentSelectedListener)?.onPaymentSelected(type)
                    dismiss()
                }
            })
        }
    }
}
