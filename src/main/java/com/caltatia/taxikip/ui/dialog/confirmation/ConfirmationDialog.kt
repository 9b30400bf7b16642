/*
 * Bottom-sheet dialog asking the user to confirm or reject an action through a
 * ConfirmActionListener. Null text puts it in a loading state: progress shown, title and buttons
 * hidden. Accept and reject taps, and cancelling the dialog, are forwarded to the listener when
 * one is set.
 */
package com.caltatia.taxikip.ui.dialog.confirmation

import android.app.Dialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.ui.base.BottomSheetStyledDialog

class ConfirmationDialog() : BottomSheetStyledDialog() {

	/**
	 * Empty default bodies let callers override only the callback they need.
	 */
	interface ConfirmActionListener {
		fun onAccept() {}
		fun onReject() {}
	}

	override val root: ViewGroup by lazy { View.inflate(context, R.layout.dialog_confirmation, null) as ViewGroup }

	var text: String? = null
	var listener: ConfirmActionListener? = null

	/**
	 * Text and listener are only read when setupDialog runs, so they must be set before then to
	 * take effect.
	 */
	constructor(text: String?, listener: ConfirmActionListener?) : this() {
		this.text = text
		this.listener = listener
	}

	override fun setupDialog(dialog: Dialog, style: Int) = with(root) {
		dialog.setContentView(this)

		// Only the release of the back key dismisses the dialog and consumes the event; the key
		// press and all other keys pass through.
		dialog.setOnKeyListener { _, keyCode, event ->
			if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { dismiss(); return@setOnKeyListener true; }
			return@setOnKeyListener false
		}

		if (text != null) {
			findViewById<TextView>(R.id.title).text = text
		} else {
			showProgress(true)
		}

		findViewById<Button>(R.id.btn_accept).setOnClickListener { listener?.onAccept() }
		findViewById<Button>(R.id.btn_reject).setOnClickListener { listener?.onReject() }
	}

	/**
	 * Progress is visible exactly when the title and button row are hidden.
	 */
	fun showProgress(show: Boolean) = with(root) {
		findViewById<ProgressBar>(R.id.progress).visibility = if (show) View.VISIBLE else View.GONE
		findViewById<TextView>(R.id.title).visibility = if (!show) View.VISIBLE else View.GONE
		findViewById<LinearLayout>(R.id.ll_controls).visibility = if (show) View.GONE else View.VISIBLE
	}

	/**
	 * Cancelling the dialog reaches the listener as a rejection.
	 */
	override fun onCancel(dialog: DialogInterface) {
		listener?.onReject()
	}

}
