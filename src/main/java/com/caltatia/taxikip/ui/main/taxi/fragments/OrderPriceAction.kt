/*
 * Sends a computed route and its cost summary to the presenter's view: the route line, tariff list
 * and address block, then summary time and distance.
 */
package com.caltatia.taxikip.ui.main.taxi.fragments

import com.caltatia.taxikip.data.network.response.order.CostResult
import com.google.android.gms.maps.model.LatLng

internal class OrderPriceAction(
        private val presenter: MainPresenter,
        private val routeList: List<LatLng>,
        private val costResult: CostResult
) {
    operator fun invoke() {
        presenter.viewState.showRouteLine(routeList)
        presenter.viewState.showTariffList(presenter.tariffList, true)
        presenter.viewState.updateAddressBlock(presenter.addressList)

        // A missing or non-numeric value such as "abc" is shown as 0.0 instead of failing.
        val time = costResult.summaryTime?.toDoubleOrNull() ?: 0.00
        val distance = costResult.summaryDistance?.toDoubleOrNull() ?: 0.00
        presenter.viewState.showOrderSummaryData(time, distance)
    }

}
