/*
 * The sign-in answer: result carries the client's id, name and type, or is null.
 */
package com.caltatia.taxikip.data.network.response.profile

import com.caltatia.taxikip.data.network.response.base.BaseResponse
import com.google.gson.annotations.SerializedName

class SignInResponse(
    val result: SignInResult? = null
) : BaseResponse()

/**
 * Every field may be null, so callers must check clientId.
 */
class SignInResult(
    @SerializedName("client_id")
    val clientId: String? = null,
    val name: String? = null,
    @SerializedName("client_type")
    val clientType: String? = null
)
