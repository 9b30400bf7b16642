/*
 * Gives Moxy a new MainView$$State each time MainPresenter's view state is requested.
 */
package com.caltatia.taxikip.ui.main.taxi.fragments

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `MainPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `MainView$$State`()
    }
}
