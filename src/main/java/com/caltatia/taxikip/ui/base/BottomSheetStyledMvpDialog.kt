/*
 * Shared base for Moxy bottom sheets: subclasses supply their content as root and get a typed
 * BottomSheetDialog.
 */
package com.caltatia.taxikip.ui.base

import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import moxy.MvpBottomSheetDialogFragment

/**
 * BottomSheetStyledDialog for Moxy views: presenters come from moxyPresenter.
 */
abstract class BottomSheetStyledMvpDialog : MvpBottomSheetDialogFragment() {

    abstract val root: View

    /**
     * Only narrows the return type; the cast relies on the bottom-sheet base creating a
     * BottomSheetDialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog =
        super.onCreateDialog(savedInstanceState) as BottomSheetDialog
}
