/*
 * Reuses the items layout with only its title set and the text hidden; the single button just
 * dismisses and reports to no listener.
 */
package com.caltatia.taxikip.ui.dialog.warning

import android.app.Dialog
import android.view.View
import com.caltatia.taxikip.R
import com.caltatia.taxikip.ui.dialog.BaseDialog
import kotlinx.android.synthetic.main.dialog_items.view.*

/**
 * Tells that the order was cancelled because its prepayment did not arrive.
 */
class WarningDialog : BaseDialog() {

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_items, null)
        dialog.setContentView(root)
        root.tv_title.text = getString(R.string.warning_order_rejected)
        // The text view is GONE, so it takes no space in the layout.
        root.tv_text.visibility = View.GONE
        root.btn_confirm.setOnClickListener { dismiss() }
    }
}
