package com.caltatia.taxikip.data.model.shop

import com.caltatia.taxikip.data.model.base.IHasId

/**
 * The heading of a section in the product list. Equal titles are found with indexOf.
 */
data class CategoryTitle(
    val sectionId: String,
    val name: String
) : IHasId {
    override val uniqueId: String
        get() = "CategoryTitle_$sectionId"

    override fun uniqueValue() = name.hashCode()
}
