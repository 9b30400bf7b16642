/*
 * A news item as a list entry: newsId names it, and its title, text, image and date make up its
 * content value.
 */
package com.caltatia.taxikip.data.model.shop

import com.caltatia.taxikip.data.model.base.IHasId

class News(
    val newsId: String,
    val title: String = "",
    val text: String = "",
    val image: String = "",
    val date: String = ""
) : IHasId {
    override val uniqueId: String
        get() = "News_$newsId"

    override fun uniqueValue() = (title + text + image + date).hashCode()
}
