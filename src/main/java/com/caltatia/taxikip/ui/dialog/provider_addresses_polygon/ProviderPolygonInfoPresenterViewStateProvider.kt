/*
 * Gives ProviderPolygonInfoPresenter a new `ProviderPolygonInfoView$$State` on each call, for Moxy
 * to hold its view commands.
 */
package com.caltatia.taxikip.ui.dialog.provider_addresses_polygon

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ProviderPolygonInfoPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ProviderPolygonInfoView$$State`()
}
