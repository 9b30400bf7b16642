package com.caltatia.taxikip.data.storage

/**
 * Turns a server item (R) into the app's model (C).
 */
interface EntityMapper<R, C> {

    fun responseToCached(item: R): C

    fun responseToCachedList(list: List<R>): List<C> = list.map(::responseToCached)
}
