/*
 * Both commands run once: Moxy holds each one while no view is attached, then drops it after a
 * single delivery.
 */
package com.caltatia.taxikip.ui.other.news

import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface NewsView : MvpView {

    @OneExecution
    fun showNewsList(newsList: List<IHasId>)

    @OneExecution
    fun showScreenState(screenState: ScreenState)
}
