/*
 * Suggestions come under the key results, an empty list when none arrive.
 */
package com.caltatia.taxikip.data.network.response.geo

import com.caltatia.taxikip.data.network.response.base.BaseResponse

class AutocompleteResponse(
    val results: List<AutocompleteItem> = emptyList()
) : BaseResponse()
