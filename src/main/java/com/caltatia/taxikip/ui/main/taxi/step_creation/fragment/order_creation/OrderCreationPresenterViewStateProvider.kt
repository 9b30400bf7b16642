/*
 * Returns a new OrderCreationView$$State each time Moxy asks for OrderCreationPresenter's view
 * state.
 */
package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `OrderCreationPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `OrderCreationView$$State`()
    }
}
