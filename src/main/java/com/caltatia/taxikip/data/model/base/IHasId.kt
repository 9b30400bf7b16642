package com.caltatia.taxikip.data.model.base

/**
 * An item of a list adapter: uniqueId names the item, uniqueValue changes when what it shows
 * changes.
 */
interface IHasId {
    val uniqueId: String

    fun uniqueValue(): Int
}
