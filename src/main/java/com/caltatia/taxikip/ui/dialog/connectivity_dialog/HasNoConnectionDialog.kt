/*
 * Shows a bottom-sheet message with a description and two buttons, using the
 * dialog_permission_required layout, and hands each button press to a DialogActionListener. The
 * text fields and the listener are copied into the views in setupDialog, so they must be assigned
 * before it runs, either through the secondary constructor or directly. The buttons do not close
 * the dialog themselves, so the listener decides what happens next.
 */
package com.caltatia.taxikip.ui.dialog.connectivity_dialog

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.ui.base.BottomSheetStyledDialog

class HasNoConnectionDialog() : BottomSheetStyledDialog() {
    /**
     * Inflated once, on first access, and shared by root and setupDialog, so both refer to the
     * same view tree.
     */
    private val rootView by lazy {
        (View.inflate(context, R.layout.dialog_permission_required, null)) as ViewGroup
    }

    var description: String? = null;
    var listener: DialogActionListener? = null
    var txtLeft: String? = null
    var txtRight: String? = null

    constructor(description: String?, txtLeft: String, txtRight: String,
                listener: DialogActionListener) : this() {
        this.description = description
        this.listener = listener
        this.txtLeft = txtLeft
        this.txtRight = txtRight
    }

    override val root: ViewGroup get() = rootView

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(rootView)
        // Swallows the back key so the dialog can only be closed through its buttons
        dialog.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                // Only the key-up half of a back press is consumed; key-down returns false.
                KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        rootView.findViewById<TextView>(R.id.description).apply {
            text = this@HasNoConnectionDialog.description
        }
        rootView.findViewById<Button>(R.id.btn_left).apply {
            text = txtLeft
        }
        rootView.findViewById<Button>(R.id.btn_right).apply {
            text = txtRight
        }

        // With no listener set, presses do nothing.
        rootView.findViewById<Button>(R.id.btn_left).setOnClickListener {
            listener?.onLeftClick()
        }
        rootView.findViewById<Button>(R.id.btn_right).setOnClickListener {
            listener?.onRightClick()
        }
    }

    /**
     * Receives the button presses; any dismissal is up to the implementation.
     */
    interface DialogActionListener {
        fun onLeftClick()
        fun onRightClick()
    }
}
