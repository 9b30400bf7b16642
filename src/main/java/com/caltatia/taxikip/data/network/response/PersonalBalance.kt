/*
 * Client's own balance: credit limit and value, both as nullable strings.
 */
package com.caltatia.taxikip.data.network.response

import com.google.gson.annotations.SerializedName

class PersonalBalance {
    @SerializedName("credit_limit")
    var creditLimit: String? = null
    var value: String? = null
}
