/*
 * Bundles nullable display fields for one time interval, so any of them may be absent.
 */
package com.caltatia.taxikip.data.model.shop.other

data class TimeIntervalForShow(
    val prefix: Int?,
    val argument: String?,
    val orderTime: String?,
    val isAllowToCreateOrder: Boolean?,
    val isToday: Boolean?
)
