package com.caltatia.taxikip.data.model.tenant

/**
 * The tip amounts offered after a completed card order. type tells what the values are
 * (e.g. "percent"); it is sent back with the chosen value.
 */
class Tips(
    val type: String,
    val values: List<String>
)
