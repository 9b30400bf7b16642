/*
 * Forwards showProvider to every attached view as a command: it is registered before the attach
 * check, so it waits for a view when none is attached, then released through afterApply once
 * applied, so it is not shown again.
 */
package com.caltatia.taxikip.ui.dialog.provider_info

import com.caltatia.taxikip.data.model.shop.Provider
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

open class `ProviderInfoView$$State` : MvpViewState<ProviderInfoView>(), ProviderInfoView {

    override fun showProvider(provider: Provider) {
        val command = ShowProviderCommand(provider)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view!!.showProvider(provider)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowProviderCommand(val provider: Provider) : ViewCommand<ProviderInfoView>(
        "showProvider",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: ProviderInfoView) {
            mvpView.showProvider(provider)
        }
    }
}
