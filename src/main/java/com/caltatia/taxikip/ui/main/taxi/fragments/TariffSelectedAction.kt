/*
 * Applies a chosen tariff to the order by deriving its type and storing it with the id and name.
 * It may cut the addresses down to the first one. Then, on the UI context, it shows the addresses,
 * the tariff and which option controls are allowed.
 */
package com.caltatia.taxikip.ui.main.taxi.fragments

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.tariff.Tariff

import kotlinx.coroutines.withContext

internal class TariffSelectedAction(
        private val tariff: Tariff,
        private val presenter: MainPresenter
) {
    suspend operator fun invoke() {

        // Branch order matters: a shop or boat tariff keeps its own type even when it allows price
        // offers.
        val tariffType = when {
            tariff.tariffType == Tariff.TARIFF_TYPE_SHOP -> Tariff.TARIFF_TYPE_SHOP
            tariff.tariffType == Tariff.TARIFF_TYPE_BOAT -> Tariff.TARIFF_TYPE_BOAT
            tariff.allowOfferPrice -> Tariff.TARIFF_TYPE_PRICE_OFFERING
            else -> Tariff.TARIFF_TYPE_TAXI
        }

        presenter.updateOrderTariffData(presenter.order, tariff.tariffId, tariff.name, tariffType)
        val addresses =
                if (!tariff.allowOfferPrice && tariff.addressCount == "one_only") {
                    presenter.updateAddresses(presenter.addressList.subList(0, 1), false)
                    emptyList<Address>()
                } else
                    presenter.addressList

        withContext(presenter.UI) {
            presenter.viewState.showAddressList(addresses, false)
            presenter.viewState.showTariff(tariff, true)

            val commonOptionList = tariff.optionList
            val selectedOptionList =
                    presenter.tenantRepository.getSelectedTariffOptionList(tariff.tariffId)

            // Shop tariffs disable both option flags, whatever their option lists hold.
            if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP) {
                presenter.viewState.showTariffOptionsAllowed(false, false)
            } else {
                presenter.viewState.showTariffOptionsAllowed(
                        commonOptionList.isNotEmpty(),
                        selectedOptionList.isNotEmpty()
                )
            }
        }

    }

}
