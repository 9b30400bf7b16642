/*
 * Reads just the info code; story data in the answer is ignored.
 */
package com.caltatia.taxikip.data.network.response.tenant

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class GetStoryListResponse : BaseResponse()
