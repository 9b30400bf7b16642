/*
 * Lets the client pick a bonus count with a stepper. Confirm stays disabled until a coroutine has
 * fetched the bonus balance and worked out the upper bound from totalCost and bonusData. By then
 * the stepper is also bound, starting from the count last saved for this tariff. Confirming saves
 * the count, tells the OnConfirmListener and closes the dialog.
 */
package com.caltatia.taxikip.ui.dialog.bonus_selection

import android.app.Dialog
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.PreferencesHelper
import com.caltatia.taxikip.data.model.tariff.BonusData
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.ui.dialog.BaseDialogListener
import com.caltatia.taxikip.ui.dialog.bindStepper
import kotlin.math.min
import kotlinx.android.synthetic.main.dialog_stepper.view.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * How many bonuses pay for the order: from 0 up to the client's balance and the tariff's limit (a
 * percent or a sum of totalCost, else all of it); with the FULL method the whole limit or none.
 * The count is saved as the text "shop_bonus_<tariffId>" before the listener hears of it.
 */
class BonusSelectionDialog : BaseDialog {

    private val shopRepository: ShopRepository by inject()
    private val profileRepository: ProfileRepository by inject()
    private val preferencesHelper: PreferencesHelper by inject()

    private var totalCost = "0"
    private var bonusData = BonusData(tariffId = "")
    /**
     * Kept current by the stepper's onChange; the confirm button reads it.
     */
    private var bonusCount = 0

    interface OnConfirmListener : BaseDialogListener {
        fun onConfirm(bonusCount: Int)
    }

    constructor() : super()

    constructor(totalCost: String, bonusData: BonusData, listener: OnConfirmListener) : this() {
        this.totalCost = totalCost
        this.bonusData = bonusData
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_stepper, null)
        dialog.setContentView(root)
        root.tv_title.text = getString(R.string.bonus_payment)
        root.btn_confirm.isEnabled = false
        // One saved count per tariff.
        val key = "shop_bonus_${bonusData.tariffId}"
        lifecycleScope.launch {
            // A failed request or unparsable value gives a balance of 0; a value like "12.7" is
            // truncated to 12.
            val balance = (shopRepository.bonusRequest(profileRepository.profile) as? RequestResult.Success)
                ?.data?.result?.personalBonus?.value?.toDoubleOrNull()?.toInt() ?: 0
            // Cost arrives as text; unparsable text counts as 0.0.
            val cost = totalCost.toDoubleOrNull() ?: 0.0
            // Example with cost 500: maxPayment "20" with PERCENT gives 100; "300" with any other
            // type gives min(500, 300) = 300; no or unparsable maxPayment gives 500.
            val limit = bonusData.maxPayment?.toDoubleOrNull()
                ?.let { if (bonusData.maxPaymentType == "PERCENT") cost * it / 100 else min(cost, it) } ?: cost
            val full = bonusData.paymentMethod == "FULL"
            // With FULL, max is the whole limit if the balance covers it, else 0; e.g. limit 100
            // and balance 80 give max 0. Otherwise max is the smaller of balance and truncated
            // limit.
            val max = if (full) limit.toInt().takeIf { balance >= it } ?: 0 else min(balance, limit.toInt())
            root.tv_text.text = getString(R.string.bonus_balance, balance.toString())
            // With FULL the step equals max, so the stepper only toggles between 0 and max, and a
            // max of 0 makes the step 0 and locks the value. Otherwise it moves by 10, and
            // bindStepper coerces the saved start into 0..max.
            root.bindStepper(preferencesHelper.getText(key).toIntOrNull() ?: 0, if (full) max else 10, 0, max) { bonusCount = it }
            root.btn_confirm.isEnabled = true
        }
        root.btn_confirm.setOnClickListener {
            // Saved before the listener runs, so the next opening for this tariff starts from this
            // count.
            preferencesHelper.saveText(key, bonusCount.toString())
            (listener as? OnConfirmListener)?.onConfirm(bonusCount)
            dismiss()
        }
    }
}
