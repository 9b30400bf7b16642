package com.caltatia.taxikip.ui.main.taxi.fragments

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Supplies MainView$$State, which carries MainPresenter's viewState commands.
 */
class `MainPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `MainView$$State`()
    }
}
