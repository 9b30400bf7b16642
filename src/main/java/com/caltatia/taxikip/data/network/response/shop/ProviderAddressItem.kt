package com.caltatia.taxikip.data.network.response.shop

import com.google.gson.annotations.SerializedName

class ProviderAddressItem(
    val id: String? = null,
    val lat: String? = null,
    val lon: String? = null,
    @SerializedName("is_address_enabled")
    val isAddressEnabled: Boolean? = null,
    @SerializedName("disabled_orders_description")
    val disabledOrdersDescription: String? = null,
    /** The ways of getting an order here: "delivery", "pickup", "inside". */
    @SerializedName("delivery_type")
    val deliveryType: List<String>? = null,
    @SerializedName("is_working_now")
    val isWorkingNow: Boolean? = null,
    val label: String? = null,
    val city: String? = null,
    val street: String? = null,
    val house: String? = null,
    val housing: String? = null,
    /** The working hours, e.g. "10:00-22:00". */
    val period: String? = null,
    /** The working hours as text for the user. */
    @SerializedName("period_text")
    val periodText: String? = null,
    val porch: String? = null,
    val polygons: List<ProviderAddressPolygonItem>? = null
)
