/*
 * Bonus payment settings tied to a tariff id, with the method defaulting to FULL.
 */
package com.caltatia.taxikip.data.model.tariff

data class BonusData(
    var id: Long = 0,
    val tariffId: String,
    val paymentMethod: String = "FULL",
    val maxPaymentType: String? = null,
    val maxPayment: String? = null
) {
    /**
     * Leaves id and tariffId out of the printed form.
     */
    override fun toString() =
        "BonusData(paymentMethod='$paymentMethod', maxPaymentType=$maxPaymentType, maxPayment=$maxPayment)"
}
