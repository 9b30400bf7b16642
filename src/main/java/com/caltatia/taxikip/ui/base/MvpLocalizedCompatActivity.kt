package com.caltatia.taxikip.ui.base

import androidx.annotation.LayoutRes
import moxy.MvpAppCompatActivity

/**
 * Base of the app's activities; a layout given here is set as the content view in onCreate.
 */
open class MvpLocalizedCompatActivity(@LayoutRes contentLayoutId: Int) : MvpAppCompatActivity(contentLayoutId)
