/*
 * Turns a server tariff into a Tariff. responseToCached copies the flat fields one by one and
 * hands each option to toOption, which walks nested options recursively and carries the tariff id
 * down from the top.
 */
package com.caltatia.taxikip.data.storage.mappers.tariff

import com.caltatia.taxikip.data.model.tariff.BonusData
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.model.tariff.TariffOption
import com.caltatia.taxikip.data.network.response.tenant.tariff.TariffOptionResponse
import com.caltatia.taxikip.data.network.response.tenant.tariff.TariffResponse
import com.caltatia.taxikip.data.storage.EntityMapper

/**
 * The options (nested ones too) and the bonus data get the tariff's id. No option is chosen and
 * no price is known yet.
 */
class TariffResponseToTariffMapper : EntityMapper<TariffResponse, Tariff> {

    /**
     * Named arguments pair each field by name, so reordering Tariff's parameters cannot swap two
     * values of the same type. A null bonus gives a null bonusData rather than an empty one.
     */
    override fun responseToCached(item: TariffResponse): Tariff = with(item) {
        Tariff(
            tariffId = tariffId,
            name = name,
            tariffType = tariffType,
            tariffGroupId = tariffGroupId,
            description = description,
            tariffIcon = tariffIcon,
            addressCount = addressCount,
            allowOfferPrice = allowOfferPrice,
            offerPriceStep = offerPriceStep,
            offerPriceReduction = offerPriceReduction,
            minPreOrderTime = minPreOrderTime,
            clientTypes = clientTypes,
            stepByStepCreation = stepByStepCreation,
            providerId = providerId,
            tariffLinkUrl = tariffLinkUrl,
            prepaymentRequired = prepaymentRequired,
            unitPrice = unitPrice,
            unitTitle = unitTitle,
            unitName = unitName,
            optionList = options.map { toOption(it, tariffId) },
            bonusData = bonus?.let { BonusData(0, tariffId, it.paymentMethod, it.maxPaymentType, it.maxPayment) }
        )
    }

    /**
     * Recursion stops at options whose own list is empty. A tree three levels deep makes three
     * nested calls, and each passes the same tariffId rather than the parent option's id.
     */
    private fun toOption(item: TariffOptionResponse, tariffId: String): TariffOption = with(item) {
        TariffOption(
            optionId = optionId,
            tariffId = tariffId,
            name = name,
            cost = cost,
            maxCount = maxCount,
            isRequired = isRequired,
            optionList = options.map { toOption(it, tariffId) }
        )
    }
}
