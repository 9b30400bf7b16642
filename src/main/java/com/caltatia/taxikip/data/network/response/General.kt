/*
 * Route summary: total distance and time default to 0.0, and the route line, nested lists of
 * doubles, defaults to null.
 */
package com.caltatia.taxikip.data.network.response

import com.google.gson.annotations.SerializedName

class General(
    @SerializedName("summary_distance")
    val summaryDistance: Double = 0.0,

    @SerializedName("routeLine")
    val routeLine: List<List<Double>>? = null,

    @SerializedName("summary_time")
    val summaryTime: Double = 0.0
)
