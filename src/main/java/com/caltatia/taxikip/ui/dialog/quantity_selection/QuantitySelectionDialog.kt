/*
 * Binds the shared stepper with start, step and minimum all 1, labelling the count with the
 * tariff's unit name. Each change stores the count and recomputes the total shown under the title,
 * and confirm reports the count as a string.
 */
package com.caltatia.taxikip.ui.dialog.quantity_selection

import android.app.Dialog
import android.view.View
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.ui.dialog.BaseDialogListener
import com.caltatia.taxikip.ui.dialog.bindStepper
import com.caltatia.taxikip.util.RoundUtils
import kotlinx.android.synthetic.main.dialog_stepper.view.*

/**
 * How many units of a quantitative tariff to order (at least 1), with the total at its unit price.
 */
class QuantitySelectionDialog : BaseDialog {

    private var tariff = Tariff()
    // Starts at 1, so confirming before any change reports "1".
    private var quantity = 1

    interface QuantitySelectionListener : BaseDialogListener {
        fun onConfirm(value: String)
    }

    constructor() : super()

    constructor(tariff: Tariff, listener: QuantitySelectionListener) : this() {
        this.tariff = tariff
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_stepper, null)
        dialog.setContentView(root)
        root.tv_title.text = tariff.unitTitle
        root.bindStepper(1, 1, 1, text = { "$it ${tariff.unitName}" }) {
            quantity = it
            // The total is the unit price times the count, passed through RoundUtils.roundPrice.
            root.tv_text.text = getString(R.string.quantity_total, RoundUtils.roundPrice(tariff.unitPrice * it))
        }
        root.btn_confirm.setOnClickListener {
            (listener as? QuantitySelectionListener)?.onConfirm(quantity.toString())
            dismiss()
        }
    }
}
