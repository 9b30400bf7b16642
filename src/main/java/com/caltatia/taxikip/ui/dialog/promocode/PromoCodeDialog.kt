package com.caltatia.taxikip.ui.dialog.promocode

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.ui.dialog.BaseDialogListener
import kotlinx.android.synthetic.main.dialog_promo_code.view.*

/**
 * Applying a code hands it on and keeps the dialog open until the server's verdict arrives
 * through showPromoResult.
 */
class PromoCodeDialog : BaseDialog {

    private var promo: String? = null

    interface OnPromoEnteredListener : BaseDialogListener {
        fun onPromoEntered(promo: String)
    }

    constructor() : super()

    constructor(promo: String?, listener: OnPromoEnteredListener) : this() {
        this.promo = promo
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_promo_code, null)
        dialog.setContentView(root)
        root.et_promo_code.setText(promo)
        root.btn_apply.setOnClickListener {
            (listener as? OnPromoEnteredListener)?.onPromoEntered(root.et_promo_code.text.toString().trim())
        }
    }

    /**
     * promoActive: "1" the code is applied, "0" it is not valid, "" no code was sent.
     */
    fun showPromoResult(promoActive: String) {
        dialog?.findViewById<TextView>(R.id.tv_promo_result)?.apply {
            visibility = if (promoActive.isEmpty()) View.GONE else View.VISIBLE
            setText(if (promoActive == "1") R.string.promo_code_applied else R.string.promo_code_invalid)
        }
    }
}
