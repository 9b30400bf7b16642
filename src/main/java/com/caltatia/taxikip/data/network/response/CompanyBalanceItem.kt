/*
 * One company's balance entry, with credit limit and value kept as strings.
 */
package com.caltatia.taxikip.data.network.response

import com.google.gson.annotations.SerializedName

class CompanyBalanceItem {
    @SerializedName("company_name")
    var companyName: String? = null

    @SerializedName("credit_limit")
    var creditLimit: String? = null

    /**
     * Read-only in code, so only deserialization fills it.
     */
    @SerializedName("company_id")
    val companyId: String = ""

    var value: String? = null
}
