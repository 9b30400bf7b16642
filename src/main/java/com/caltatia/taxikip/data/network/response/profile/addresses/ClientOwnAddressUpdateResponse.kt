/*
 * Only info is read; a non-OK value counts as an error.
 */
package com.caltatia.taxikip.data.network.response.profile.addresses

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class ClientOwnAddressUpdateResponse : BaseResponse()
