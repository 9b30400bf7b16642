/*
 * Only the inherited info code is read from this answer.
 */
package com.caltatia.taxikip.data.network.response.profile

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class GetRefillPersonalResponse : BaseResponse()
