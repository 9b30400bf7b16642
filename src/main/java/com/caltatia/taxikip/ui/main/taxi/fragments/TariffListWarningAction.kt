/*
 * Shows a warning screen state with the string resource that ErrorUtils maps from a tariff list
 * warning's info.
 */
package com.caltatia.taxikip.ui.main.taxi.fragments

import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.response.tenant.tariff.TariffListResponse
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.util.ErrorUtils

internal class TariffListWarningAction(
        private val presenter: MainPresenter,
        private val response: RequestResult<TariffListResponse>
) {
    operator fun invoke() {
        // The cast throws unless the result is a Warning, and it gives access to info.
        response as RequestResult.Warning
        presenter.viewState.showScreenState(ScreenState.Warning(
                presenter.context.getString(ErrorUtils.getErrorDescription(response.info))
        ))
    }
}
