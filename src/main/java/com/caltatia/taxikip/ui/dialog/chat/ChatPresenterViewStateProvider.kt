/*
 * Moxy ViewStateProvider that gives ChatPresenter a new `ChatView$$State` on each call.
 */
package com.caltatia.taxikip.ui.dialog.chat

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ChatPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = `ChatView$$State`()

}
