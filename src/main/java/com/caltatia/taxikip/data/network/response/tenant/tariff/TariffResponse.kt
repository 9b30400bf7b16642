package com.caltatia.taxikip.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

/**
 * A tariff of the city. The defaults are those of the Tariff model, so absent keys give the same
 * values; prices are not here, they come from costing.
 */
class TariffResponse(
    @SerializedName("tariff_id")
    val tariffId: String = "",
    val name: String = "",
    @SerializedName("tariff_type")
    val tariffType: String = "TAXI",
    @SerializedName("tariff_group_id")
    val tariffGroupId: String? = null,
    val description: String? = null,
    @SerializedName("tariff_icon")
    val tariffIcon: String = "",
    /** "one_only" or "two_points": how many points an order of this tariff needs. */
    @SerializedName("address_count")
    val addressCount: String = "",
    @SerializedName("allow_offer_price")
    val allowOfferPrice: Boolean = false,
    @SerializedName("offer_price_step")
    val offerPriceStep: String? = null,
    @SerializedName("offer_price_reduction")
    val offerPriceReduction: String? = null,
    /** Minutes from now to the earliest pre-order time. */
    @SerializedName("min_pre_order_time")
    val minPreOrderTime: String = "0",
    /** The client types the tariff is offered to; empty for every type. */
    @SerializedName("client_types")
    val clientTypes: List<String> = emptyList(),
    @SerializedName("step_by_step_creation")
    val stepByStepCreation: Boolean = false,
    @SerializedName("provider_id")
    val providerId: String? = null,
    @SerializedName("tariff_link_url")
    val tariffLinkUrl: String = "",
    @SerializedName("prepayment_required")
    val prepaymentRequired: Boolean = false,
    @SerializedName("unit_price")
    val unitPrice: Double = 0.0,
    @SerializedName("unit_title")
    val unitTitle: String = "",
    @SerializedName("unit_name")
    val unitName: String = "",
    val options: List<TariffOptionResponse> = emptyList(),
    val bonus: TariffBonusResponse? = null
)
