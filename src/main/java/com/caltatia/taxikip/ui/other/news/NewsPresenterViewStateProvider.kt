/*
 * Gives Moxy the NewsView$$State that holds and forwards NewsPresenter's view commands.
 */
package com.caltatia.taxikip.ui.other.news

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `NewsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `NewsView$$State`()
    }
}
