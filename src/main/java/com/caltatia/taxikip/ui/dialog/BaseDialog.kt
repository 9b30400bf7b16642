/*
 * Base bottom-sheet dialog that opens fully expanded and skips the collapsed state, so a downward
 * drag hides it directly. Subclasses must assign the lateinit root before anything reads it, and
 * listener stays null unless set.
 */
package com.caltatia.taxikip.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.caltatia.taxikip.R
import com.caltatia.taxikip.ui.base.BottomSheetStyledDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

open class BaseDialog : BottomSheetStyledDialog() {
    override lateinit var root: View
    var listener: BaseDialogListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setOnShowListener {
                (it as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
                    val bottomSheetBehavior = BottomSheetBehavior.from(it)
                    bottomSheetBehavior.skipCollapsed = true
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }
}
