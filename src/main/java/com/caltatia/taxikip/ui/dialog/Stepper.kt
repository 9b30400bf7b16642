package com.caltatia.taxikip.ui.dialog

import android.view.View
import kotlinx.android.synthetic.main.item_stepper.view.*

/**
 * Binds an item_stepper row: − and + move the value by step, kept within min..max (max ≥ min), and
 * each change is shown through text and reported to onChange. A step of 0 or less locks the value.
 */
fun View.bindStepper(start: Int, step: Int, min: Int, max: Int = Int.MAX_VALUE, text: (Int) -> String = { it.toString() }, onChange: (Int) -> Unit) {
    var value = start
    fun update(new: Int) {
        value = new.coerceIn(min, max)
        tv_value.text = text(value)
        btn_minus.isEnabled = step > 0 && value > min
        btn_plus.isEnabled = step > 0 && value < max
        onChange(value)
    }
    btn_minus.setOnClickListener { update(value - step) }
    btn_plus.setOnClickListener { update(value + step) }
    update(start)
}
