/*
 * One news entry; only newsId is non-null, and it defaults to an empty string.
 */
package com.caltatia.taxikip.data.network.response.shop

import com.google.gson.annotations.SerializedName

class ProviderNewsItem(
    @SerializedName("news_id")
    val newsId: String = "",
    val title: String? = null,
    val text: String? = null,
    val image: String? = null,
    val date: String? = null
)
