package com.caltatia.taxikip.ui.base

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.caltatia.taxikip.util.ui.getDp
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Base of the app's bottom sheets. Each subclass builds its content as root and puts it into the
 * dialog in setupDialog.
 */
abstract class BottomSheetStyledDialog : BottomSheetDialogFragment() {

    abstract val root: View

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog =
        super.onCreateDialog(savedInstanceState) as BottomSheetDialog

    /**
     * The content lives in the dialog and the fragment creates no view of its own (setupDialog
     * runs before onCreateView), so once the dialog exists root stands in for the fragment's
     * view: requireView() works from setupDialog on.
     */
    override fun getView(): View? = super.getView() ?: dialog?.let { root }

    /**
     * Makes the sheet as tall as the screen less topOffset dp.
     */
    fun setupFullHeight(bottomSheet: FrameLayout, topOffset: Int) = bottomSheet.setupFullHeight(topOffset)

    /**
     * Makes the view as tall as the screen less sidesOffset dp.
     */
    fun View.setupFullHeight(sidesOffset: Int = 0) {
        val params = layoutParams ?: return
        params.height = resources.displayMetrics.heightPixels - getDp(sidesOffset)
        layoutParams = params
    }
}
