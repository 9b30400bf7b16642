/*
 * Moxy view state for IntervalSelectionView: each call wraps its arguments in a command, passes it
 * to viewCommands.beforeApply, forwards the call to every attached view, and then reports
 * afterApply. With OneExecutionStateStrategy, beforeApply keeps the command and afterApply drops
 * it. A call made while no view is attached therefore returns early with the command still queued.
 * That command is run once through its apply method when a view attaches.
 */
package com.caltatia.taxikip.ui.dialog.date_interval_selection

import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.shop.OrderTimeInterval
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `IntervalSelectionView$$State` : MvpViewState<IntervalSelectionView>(), IntervalSelectionView {

    inner class ShowIntervalListCommand(val intervalList: List<OrderTimeInterval>) :
        ViewCommand<IntervalSelectionView>("showIntervalList", OneExecutionStateStrategy::class.java) {

        override fun apply(view: IntervalSelectionView) {
            view.showIntervalList(intervalList)
        }
    }

    inner class ShowLoadingStateCommand(val loading: Boolean) :
        ViewCommand<IntervalSelectionView>("showLoadingState", OneExecutionStateStrategy::class.java) {

        override fun apply(view: IntervalSelectionView) {
            view.showLoadingState(loading)
        }
    }

    inner class ShowProfileCommand(val profile: Profile) :
        ViewCommand<IntervalSelectionView>("showProfile", OneExecutionStateStrategy::class.java) {

        override fun apply(view: IntervalSelectionView) {
            view.showProfile(profile)
        }
    }

    override fun showIntervalList(intervalList: List<OrderTimeInterval>) {
        val command = ShowIntervalListCommand(intervalList)
        viewCommands.beforeApply(command)
        // Returning before afterApply is what leaves the command queued; with no view, nothing is
        // shown now.
        if (hasNotView()) return
        views.forEach { it.showIntervalList(intervalList) }
        viewCommands.afterApply(command)
    }

    override fun showLoadingState(loading: Boolean) {
        val command = ShowLoadingStateCommand(loading)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLoadingState(loading) }
        viewCommands.afterApply(command)
    }

    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showProfile(profile) }
        viewCommands.afterApply(command)
    }
}
