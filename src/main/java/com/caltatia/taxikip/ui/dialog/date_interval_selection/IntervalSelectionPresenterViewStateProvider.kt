/*
 * Gives IntervalSelectionPresenter a new `IntervalSelectionView$$State` on each call, which holds
 * and relays its view commands.
 */
package com.caltatia.taxikip.ui.dialog.date_interval_selection

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `IntervalSelectionPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `IntervalSelectionView$$State`()
}
