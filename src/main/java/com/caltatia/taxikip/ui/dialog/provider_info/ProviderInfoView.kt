/*
 * Lets a presenter show one provider, with each call delivered for one execution.
 */
package com.caltatia.taxikip.ui.dialog.provider_info

import com.caltatia.taxikip.data.model.shop.Provider
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ProviderInfoView : MvpView {
    @OneExecution
    fun showProvider(provider: Provider)
}
