/*
 * A text tag with a display style, identifiable as a list item.
 */
package com.caltatia.taxikip.data.model.shop.search

import com.caltatia.taxikip.data.model.base.IHasId

class SearchTag(
    var text: String,
    var style: String = STYLE_NORMAL
) : IHasId {
    /**
     * The id depends only on the text, so restyling keeps the same item.
     */
    override val uniqueId: String
        get() = "SearchTag_$text"

    /**
     * The style is included, so switching between bold and normal alters this value.
     */
    override fun uniqueValue() = (text + style).hashCode()

    companion object {
        const val STYLE_BOLD = "STYLE_BOLD"
        const val STYLE_NORMAL = "STYLE_NORMAL"
    }
}
