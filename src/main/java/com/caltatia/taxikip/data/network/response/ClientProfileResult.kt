/*
 * Maps the client_profile JSON key onto a nullable ClientProfile inside profile results.
 */
package com.caltatia.taxikip.data.network.response

import com.caltatia.taxikip.data.network.response.order.ClientProfile
import com.google.gson.annotations.SerializedName

data class ClientProfileResult(

    @SerializedName("client_profile")
    var clientProfile: ClientProfile? = null
)
