/*
 * Sends the whole current text to the presenter's "porch" address field on every change. The
 * start, before and count arguments are ignored, and the other two callbacks do nothing.
 */
package com.caltatia.taxikip.ui.shop.checkout

import android.text.Editable
import android.text.TextWatcher

internal class PorchWatcher(val activity: ShopCheckoutActivity) : TextWatcher {

  override fun afterTextChanged(s: Editable?) {}

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    activity.presenter.updateAddressField("porch", s.toString())
  }
}
