package com.caltatia.taxikip.data.model.tariff

/**
 * An order wish of a tariff. count is how many are chosen (0: not chosen), up to maxCount.
 * Options are equal when optionId and tariffId are, whatever their counts.
 */
data class TariffOption(
    val optionId: Long,
    val tariffId: String,
    val name: String,
    val cost: String? = null,
    val maxCount: Int = 1,
    val isRequired: Boolean = false,
    var count: Int = 0,
    val optionList: List<TariffOption> = emptyList()
) {
    override fun equals(other: Any?) =
        other is TariffOption && other.optionId == optionId && other.tariffId == tariffId

    override fun hashCode() = 31 * optionId.hashCode() + tariffId.hashCode()
}
