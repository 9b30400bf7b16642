/*
 * Implements the polygon view as a Moxy view state that turns each method call into a command
 * object and passes it to every attached view. Each method keeps the same order: register the
 * command through beforeApply, stop if no view is attached, call the method on each view, then
 * call afterApply. Under the one-execution strategy a command stays queued while no view is
 * attached, so the next view to attach receives it, and it is dropped once applied. The inner
 * command classes keep the call arguments so a replay repeats the exact call.
 */
package com.caltatia.taxikip.ui.dialog.provider_addresses_polygon

import com.caltatia.taxikip.data.model.base.BaseAddress
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.Provider
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

open class `ProviderPolygonInfoView$$State` : MvpViewState<ProviderPolygonInfoView>(), ProviderPolygonInfoView {
    override fun showProviderInfo(provider: Provider, addressList: List<IHasId>) {
        val command =
            ShowProviderInfoCommand(provider, addressList)
        // Registering before the attach check is what keeps the command pending when no view is
        // present; moving it after the early return would lose the call.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view!!.showProviderInfo(provider, addressList)
        }

        // afterApply lets the one-execution strategy remove the command, so a view that attaches
        // later does not get the same provider info again.
        viewCommands.afterApply(command)
    }

    /**
     * The string names the view method and the class selects the strategy; apply repeats the call
     * when the queue replays this command on an attaching view.
     */
    inner class ShowProviderInfoCommand(val provider: Provider,
                                        val addressList: List<IHasId>) :
        ViewCommand<ProviderPolygonInfoView>("showProviderInfo",
            OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.showProviderInfo(provider, addressList)
        }
    }

    override fun showAddress(address: BaseAddress?) {
        val command =
            ShowAddressCommand(address)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view!!.showAddress(address)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowAddressCommand(val address: BaseAddress?) :
        ViewCommand<ProviderPolygonInfoView>("showAddress",
            OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.showAddress(address)
        }
    }

    override fun handleReverse() {
        val command =
            HandleReverseCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view!!.handleReverse()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Has no fields because handleReverse takes no arguments, so a replay simply calls it again.
     */
    inner class HandleReverseCommand :
        ViewCommand<ProviderPolygonInfoView>("handleReverse",
            OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.handleReverse()
        }
    }

    override fun showMarkerState(isEnabled: Boolean) {
        val command =
            ShowMarkerStateCommand(isEnabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view!!.showMarkerState(isEnabled)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowMarkerStateCommand(val isEnabled: Boolean) :
        ViewCommand<ProviderPolygonInfoView>("showMarkerState",
            OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.showMarkerState(isEnabled)
        }
    }

    override fun showMarkerText(text: String) {
        val command =
            ShowMarkerTextCommand(text)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view!!.showMarkerText(text)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowMarkerTextCommand(val text: String) :
        ViewCommand<ProviderPolygonInfoView>("showMarkerText",
            OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.showMarkerText(text)
        }
    }

    override fun unlockMovedWithReverseFlag() {
        val command =
            UnlockMovedWithReverseFlagCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view!!.unlockMovedWithReverseFlag()
        }

        viewCommands.afterApply(command)
    }

    inner class UnlockMovedWithReverseFlagCommand :
        ViewCommand<ProviderPolygonInfoView>("unlockMovedWithReverseFlag",
            OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProviderPolygonInfoView) {
            mvpView.unlockMovedWithReverseFlag()
        }
    }
}
