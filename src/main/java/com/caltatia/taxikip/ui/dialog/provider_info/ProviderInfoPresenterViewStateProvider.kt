/*
 * Returns a new ProviderInfoView view state on each call, so presenters never share one.
 */
package com.caltatia.taxikip.ui.dialog.provider_info

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `ProviderInfoPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ProviderInfoView$$State`()
    }
}
