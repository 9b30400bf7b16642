/*
 * One time interval offered by the server. All its fields are strings that may be null, and
 * intervalId names it.
 */
package com.caltatia.taxikip.data.network.response.order

import com.google.gson.annotations.SerializedName

class TimeIntervalResponse(
    @SerializedName("interval_id")
    val intervalId: String? = null,
    val date: String? = null,
    val value: String? = null,
    val type: String? = null,
    @SerializedName("soon_time")
    val soonTime: String? = null
)
