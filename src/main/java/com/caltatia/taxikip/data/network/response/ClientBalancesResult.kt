/*
 * Holds a client's balances payload as parsed by Gson: company and personal balances, personal
 * bonus, bonus system, cards and currency, with JSON snake_case keys mapped to camelCase
 * properties.
 */
package com.caltatia.taxikip.data.network.response

import com.google.gson.annotations.SerializedName

class ClientBalancesResult {

    @SerializedName("company_balance")
    var companyBalance: List<CompanyBalanceItem> = emptyList()

    @SerializedName("bonus_system")
    var clientBalancesBonusSystem: ClientBalancesBonusSystem? = null

    var cards: List<String> = emptyList()

    @SerializedName("personal_bonus")
    var personalBonus: PersonalBonus? = null

    var currency: Currency? = null

    @SerializedName("personal_balance")
    var personalBalance: PersonalBalance? = null
}
