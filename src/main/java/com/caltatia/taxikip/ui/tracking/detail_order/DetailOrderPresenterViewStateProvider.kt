/*
 * Gives Moxy a new DetailOrderView$$State instance to use as the presenter's view state.
 */
package com.caltatia.taxikip.ui.tracking.detail_order

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `DetailOrderPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = `DetailOrderView$$State`()

}
