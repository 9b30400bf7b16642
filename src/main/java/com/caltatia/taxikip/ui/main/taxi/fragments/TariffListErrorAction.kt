/*
 * Handles a failed tariff list request. On an IOException it shows a network error dialog whose
 * repeat action sends the request again, and it always prints the stack trace.
 */
package com.caltatia.taxikip.ui.main.taxi.fragments

import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.RequestStatusListener
import com.caltatia.taxikip.data.network.response.tenant.tariff.TariffListResponse

import java.io.IOException

internal class TariffListErrorAction(
        private val response: RequestResult<TariffListResponse>,
        private val presenter: MainPresenter
) {
    operator fun invoke() {
        // The cast throws unless the result is an Error, and it lets throwable be read below.
        response as RequestResult.Error
        if (response.throwable is IOException) {
            presenter.viewState.showNetworkErrorDialog(object : RequestStatusListener {
                override fun onRepeat() {
                    presenter.getTariffListRequest()
                }
            })
        }
        response.throwable.printStackTrace()
    }

}
