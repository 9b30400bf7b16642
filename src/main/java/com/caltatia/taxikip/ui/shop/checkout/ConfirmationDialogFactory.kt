/*
 * Singleton factory that can be called as a function. Each call returns a new ConfirmationDialog
 * with isCancelable turned off.
 */
package com.caltatia.taxikip.ui.shop.checkout

import com.caltatia.taxikip.ui.dialog.confirmation.ConfirmationDialog

internal object ConfirmationDialogFactory : () -> ConfirmationDialog {

  override fun invoke(): ConfirmationDialog {
    val dialog = ConfirmationDialog()
    dialog.isCancelable = false
    return dialog
  }
}
