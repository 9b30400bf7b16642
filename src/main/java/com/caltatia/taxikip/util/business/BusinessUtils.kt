package com.caltatia.taxikip.util.business

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Profile
import java.security.MessageDigest
import java.util.Currency
import java.util.Locale

object BusinessUtils {

    /**
     * Tells address entries apart: the same place, use type, city and position give the same hash
     * (an MD5 hex string), so lists can drop repeats by it.
     */
    fun addressHashString(address: Address): String = with(address) {
        val text = listOf(position, useType, cityId, label, city, street, house, housing, porch, lat, lon)
            .joinToString("|")
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * The symbol of an ISO 4217 code in the app's locale ("RUB" gives "₽" in Russian, "RUB" in
     * English). An unknown code is returned as it is.
     */
    fun getCurrencySymbol(context: Context, currency: String): String =
        try {
            val locale = ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()
            Currency.getInstance(currency).getSymbol(locale)
        } catch (e: IllegalArgumentException) {
            currency
        }

    /**
     * The name of a payment type, short for the main screen's icon row or full for the order form.
     * No label needs the profile. An empty type asks for a choice; a type without a label is shown
     * as it is.
     */
    fun getPaymentLabel(context: Context, paymentType: String, full: Boolean, profile: Profile? = null): String =
        when (paymentType) {
            "CASH" -> R.string.payment_cash
            "CARD" -> if (full) R.string.payment_card_full else R.string.payment_card
            "TEMP_CARD_BINDING_ON_CREATION" -> if (full) R.string.payment_temp_card_full else R.string.payment_card
            "CORP_BALANCE" -> if (full) R.string.payment_corp_balance_full else R.string.payment_corp_balance
            "" -> R.string.payment_type_select
            else -> null
        }?.let { context.getString(it) } ?: paymentType

    fun getPaymentIcon(context: Context, paymentType: String): Drawable? =
        ContextCompat.getDrawable(
            context,
            when (paymentType) {
                "CARD", "TEMP_CARD_BINDING_ON_CREATION" -> R.drawable.payment_card
                "CORP_BALANCE" -> R.drawable.payment_corp_balance
                "CASH" -> R.drawable.payment_cash
                else -> R.drawable.payment_other
            }
        )
}
