package com.caltatia.taxikip.data.network.response

import com.google.gson.annotations.SerializedName

class Currency {
    /**
     * lateinit: reading code before Gson has set it throws UninitializedPropertyAccessException.
     */
    lateinit var code: String

    /** Количество десятичных разрядов после запятой */
    @SerializedName("minor_unit")
    var minorUnit: Int? = null
}
