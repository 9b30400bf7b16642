/*
 * Sends the full text to the presenter's "intercom" address field on every keystroke. Only
 * onTextChanged acts, and the changed range is not used.
 */
package com.caltatia.taxikip.ui.shop.checkout

import android.text.Editable
import android.text.TextWatcher

internal class IntercomWatcher(val activity: ShopCheckoutActivity) : TextWatcher {

  override fun afterTextChanged(s: Editable?) {}

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    activity.presenter.updateAddressField("intercom", s.toString())
  }
}
