/*
 * Moxy's view state for NewsView. Each call is wrapped in a command and passed through the command
 * queue. It is forwarded to every attached view, or held until one attaches.
 */
package com.caltatia.taxikip.ui.other.news

import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `NewsView$$State` : MvpViewState<NewsView>(), NewsView {

    inner class ShowNewsListCommand(val newsList: List<IHasId>) : ViewCommand<NewsView>("showNewsList", OneExecutionStateStrategy::class.java) {

        override fun apply(view: NewsView) {
            view.showNewsList(newsList)
        }
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<NewsView>("showScreenState", OneExecutionStateStrategy::class.java) {

        override fun apply(view: NewsView) {
            view.showScreenState(screenState)
        }
    }

    override fun showNewsList(newsList: List<IHasId>) {
        val command = ShowNewsListCommand(newsList)

        // Queues the command first, so it is kept when no view is attached.
        viewCommands.beforeApply(command)

        // With no view the command stays queued and is applied when a view attaches.
        if (hasNotView()) return

        views.forEach { it.showNewsList(newsList) }

        // With OneExecution this removes the delivered command, so a later view does not get it
        // again.
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showScreenState(screenState) }

        viewCommands.afterApply(command)
    }
}
