/*
 * Copies the full comment text into the presenter with updateOrderComment on every change. The
 * edit range is not used, and the before and after callbacks do nothing.
 */
package com.caltatia.taxikip.ui.shop.checkout

import android.text.Editable
import android.text.TextWatcher

internal class OrderCommentWatcher(private val activity: ShopCheckoutActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        activity.presenter.updateOrderComment(s.toString())
    }
}
