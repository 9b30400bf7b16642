/*
 * Gson model of one order's details as the server sends them, reached through
 * OrderInfoResponse.result.orderInfo; the @SerializedName entries map snake_case JSON keys to
 * Kotlin names, and unannotated fields such as address, settings, rating, cart, fines and client
 * match keys of the same name.
 */
package com.caltatia.taxikip.data.network.response.order

import com.caltatia.taxikip.data.model.order.OrderDetailCost
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can use,
 * and keys missing from the JSON keep these defaults, for example an empty address list or a
 * timeOffset of 0. An explicit JSON null still replaces them, even in non-null types such as
 * statusGroup. Prices and costs arrive as strings, and clientCompany and fines take whatever JSON
 * shape arrives as Any?. orderTime is the only var, so callers can change it after parsing.
 */
data class OrderInfo(
    val address: List<AddressItem> = emptyList(),
    @SerializedName("client_company")
    val clientCompany: Any? = null,
    @SerializedName("time_offset")
    val timeOffset: Int = 0,
    @SerializedName("status_id")
    val statusId: Int? = null,
    @SerializedName("status_group")
    val statusGroup: String = "",
    @SerializedName("waiting_prepayment")
    val waitingPrepayment: Int = 0,
    @SerializedName("status_name")
    val statusName: String? = null,
    @SerializedName("status_description")
    val statusDescription: String? = null,
    @SerializedName("route_info")
    val routeInfo: RouteInfo? = null,
    val settings: OrderSettings? = null,
    @SerializedName("order_number")
    val orderNumber: String? = null,
    val rating: Int? = null,
    @SerializedName("order_time")
    var orderTime: Int = 0,
    @SerializedName("predv_price")
    val predvPrice: String? = null,
    @SerializedName("finish_time")
    val finishTime: Long? = null,
    val cart: Cart? = null,
    @SerializedName("summary_cost")
    val summaryCost: String? = null,
    @SerializedName("car_data")
    val carData: CarData? = null,
    val fines: Any? = null,
    val client: Client? = null,
    @SerializedName("payment")
    val payment: Payment? = null,
    @SerializedName("tariff")
    val tariff: Tariff? = null,
    @SerializedName("order_id")
    val orderId: Int? = null,
    @SerializedName("order_type")
    val orderType: String? = null,
    @SerializedName("city_id")
    val cityId: Int? = null,
    @SerializedName("realtime_price")
    val realtimePrice: String? = null,
    @SerializedName("client_offered_price")
    val offeredPrice: String? = null,
    @SerializedName("order_report_link")
    val orderReportLink: String? = null,
    @SerializedName("detail_cost_info")
    val detailCostInfo: OrderDetailCost? = null,
    @SerializedName("current_order_fine")
    val currentOrderFine: String? = null,
    @SerializedName("additional_options")
    val options: List<AdditionalOptions>? = null
)
