/*
 * Describes one company linked to a client, read from snake_case JSON keys; absent keys stay null.
 */
package com.caltatia.taxikip.data.network.response

import com.google.gson.annotations.SerializedName

/**
 * The balance amount is a Double, while its currency arrives as separate id and string fields.
 */
data class ClientCompaniesItem(

    @SerializedName("company_id")
    val companyId: String? = null,

    @SerializedName("company_logo")
    val companyLogo: String? = null,

    @SerializedName("company_balance_currency_id")
    val companyBalanceCurrencyId: String? = null,

    @SerializedName("company_name")
    val companyName: String? = null,

    @SerializedName("company_balance_currency")
    val companyBalanceCurrency: String? = null,

    @SerializedName("company_balance_value")
    val companyBalanceValue: Double? = null
)
