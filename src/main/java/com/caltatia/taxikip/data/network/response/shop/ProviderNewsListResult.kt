package com.caltatia.taxikip.data.network.response.shop

import com.google.gson.annotations.SerializedName

/**
 * One page of news; pages are counted from 1 up to maxPage.
 */
class ProviderNewsListResult(
    @SerializedName("max_page")
    val maxPage: Int = 1,
    val news: List<ProviderNewsItem> = emptyList()
)
