/*
 * Parses the estimate string, rounds it to whole units and binds the shared stepper to it. Each
 * change is stored in price, which the confirm button reports as a string before dismissing.
 */
package com.caltatia.taxikip.ui.dialog.price_offer

import android.app.Dialog
import android.view.View
import com.caltatia.taxikip.R
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.ui.dialog.BaseDialogListener
import com.caltatia.taxikip.ui.dialog.bindStepper
import kotlinx.android.synthetic.main.dialog_stepper.view.*
import kotlin.math.roundToInt

/**
 * The client's price for the order: it starts at the estimate, moves by step and goes no lower
 * than the estimate less reduction (nor below 0).
 */
class PriceOfferDialog : BaseDialog {

    private var step = 0
    private var reduction = 0
    private var predvPrice = "0"
    private var price = 0

    interface OnPriceOfferedListener : BaseDialogListener {
        fun onPriceOffered(offeredPrice: String)
    }

    constructor() : super()

    constructor(step: Int, reduction: Int, predvPrice: String, listener: OnPriceOfferedListener) : this() {
        this.step = step
        this.reduction = reduction
        this.predvPrice = predvPrice
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_stepper, null)
        dialog.setContentView(root)
        // A value that is not a number gives an estimate of 0; "349.5" rounds to 350.
        val estimate = predvPrice.toDoubleOrNull()?.roundToInt() ?: 0
        root.tv_title.text = getString(R.string.price_offer)
        root.tv_text.text = getString(R.string.price_estimate, estimate.toString())
        // The minimum is the estimate less the reduction, clamped to 0..estimate: estimate 350
        // with reduction 100 gives 250, reduction 500 gives 0, and a negative reduction gives 350.
        root.bindStepper(estimate, step, (estimate - reduction).coerceIn(0, estimate)) { price = it }
        root.btn_confirm.setOnClickListener {
            (listener as? OnPriceOfferedListener)?.onPriceOffered(price.toString())
            dismiss()
        }
    }
}
