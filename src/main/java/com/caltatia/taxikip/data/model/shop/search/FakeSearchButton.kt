/*
 * Search-button list item that takes its default text from a string resource.
 */
package com.caltatia.taxikip.data.model.shop.search

import android.content.Context
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.base.IHasId

class FakeSearchButton(
    val context: Context,
    var text: String = context.getString(R.string.search_products)
) : IHasId {
    /**
     * The id is constant, so every instance is treated as the same item.
     */
    override val uniqueId: String
        get() = "FakeSearch"

    /**
     * Derived from the text, so this value changes whenever the text changes.
     */
    override fun uniqueValue() = text.hashCode()
}
