package com.caltatia.taxikip.data.model.tariff

/**
 * Two tariffs are equal when their tariffIds are, so a copy or a reloaded instance matches the
 * selected one. predvPrice, summaryCostNoDiscount and isFix come from costing.
 */
data class Tariff(
    val tariffId: String = "",
    val name: String = "",
    val tariffType: String = TARIFF_TYPE_TAXI,
    val tariffGroupId: String? = null,
    val description: String? = null,
    val tariffIcon: String = "",
    val addressCount: String = "",
    val allowOfferPrice: Boolean = false,
    val offerPriceStep: String? = null,
    val offerPriceReduction: String? = null,
    val minPreOrderTime: String = "0",
    val clientTypes: List<String> = emptyList(),
    val stepByStepCreation: Boolean = false,
    val providerId: String? = null,
    val tariffLinkUrl: String = "",
    val prepaymentRequired: Boolean = false,
    val unitPrice: Double = 0.0,
    val unitTitle: String = "",
    val unitName: String = "",
    val optionList: List<TariffOption> = emptyList(),
    val bonusData: BonusData? = null,
    var isFix: Boolean = false,
    var predvPrice: String? = null,
    var summaryCostNoDiscount: String? = null,
    var isSelected: Boolean = false
) {
    /**
     * Copies the options and their nested options too, so counts can change on the copy alone.
     */
    fun deepCopy(): Tariff = copy(
        optionList = optionList.map { option ->
            option.copy(optionList = option.optionList.map { it.copy() })
        },
        bonusData = bonusData?.copy()
    )

    override fun equals(other: Any?) = other is Tariff && other.tariffId == tariffId

    override fun hashCode() = tariffId.hashCode()

    companion object {
        const val TARIFF_TYPE_TAXI = "TAXI"
        const val TARIFF_TYPE_PRICE_OFFERING = "PRICE_OFFERING"
        const val TARIFF_TYPE_QUANTITATIVE = "QUANTITATIVE"
        const val TARIFF_TYPE_SHOP = "SHOP"
        const val TARIFF_TYPE_BOAT = "BOAT"
        const val TARIFF_TYPE_LINK = "LINK"
        const val TARIFF_TYPE_FAKE = "FAKE"

        /**
         * A placeholder shown while the real tariffs load.
         */
        fun createFakeInstance() = Tariff(tariffType = TARIFF_TYPE_FAKE)
    }
}
