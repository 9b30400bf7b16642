package com.caltatia.taxikip.data.network

import com.caltatia.taxikip.data.network.response.ClientHistoryAddressesResponse
import com.caltatia.taxikip.data.network.response.ClientOwnAddressResponse
import com.caltatia.taxikip.data.network.response.ClientProfileResponse
import com.caltatia.taxikip.data.network.response.CostingOrderResponse
import com.caltatia.taxikip.data.network.response.GetCarsResponse
import com.caltatia.taxikip.data.network.response.boats.BoatListResponse
import com.caltatia.taxikip.data.network.response.boats.PierListResponse
import com.caltatia.taxikip.data.network.response.geo.AutocompleteResponse
import com.caltatia.taxikip.data.network.response.geo.DistanceMatrixResponse
import com.caltatia.taxikip.data.network.response.geo.ReverseResponse
import com.caltatia.taxikip.data.network.response.order.ChatMessageListResponse
import com.caltatia.taxikip.data.network.response.order.CreateOrderResponse
import com.caltatia.taxikip.data.network.response.order.OrderActionResponse
import com.caltatia.taxikip.data.network.response.order.OrderInfoResponse
import com.caltatia.taxikip.data.network.response.order.OrderListResponse
import com.caltatia.taxikip.data.network.response.order.PrepareOrderResponse
import com.caltatia.taxikip.data.network.response.profile.ClientBalancesResponse
import com.caltatia.taxikip.data.network.response.profile.GetRefillPersonalResponse
import com.caltatia.taxikip.data.network.response.profile.SignInResponse
import com.caltatia.taxikip.data.network.response.profile.addresses.ClientOwnAddressUpdateResponse
import com.caltatia.taxikip.data.network.response.shop.CartResponse
import com.caltatia.taxikip.data.network.response.shop.CatalogResponse
import com.caltatia.taxikip.data.network.response.shop.IntervalListResponse
import com.caltatia.taxikip.data.network.response.shop.ProviderListResponse
import com.caltatia.taxikip.data.network.response.shop.ProviderNewsListResponse
import com.caltatia.taxikip.data.network.response.tenant.AppConfigResponse
import com.caltatia.taxikip.data.network.response.tenant.CarModelListResponse
import com.caltatia.taxikip.data.network.response.tenant.CompanyInfoResponse
import com.caltatia.taxikip.data.network.response.tenant.GetStoryListResponse
import com.caltatia.taxikip.data.network.response.tenant.SettingsResponse
import com.caltatia.taxikip.data.network.response.tenant.TenantCityResult
import com.caltatia.taxikip.data.network.response.tenant.UpdatePushTokenResponse
import com.caltatia.taxikip.data.network.response.tenant.info_pages.AgreementPageResponse
import com.caltatia.taxikip.data.network.response.tenant.info_pages.ConfidentialPageResponse
import com.caltatia.taxikip.data.network.response.tenant.tariff.TariffGroupListResponse
import com.caltatia.taxikip.data.network.response.tenant.tariff.TariffListResponse
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The back end's REST API, relative to the base URL (see ApiClient). Every call returns a Single;
 * the repositories subscribe to it on the io scheduler, or await it from a coroutine.
 *
 * Errors: a server-side error is an HTTP 200 answer whose body (every `*Response` extends
 * BaseResponse) carries `"info": "ERROR_CODE"` instead of `"OK"` (`result` is then null). A null
 * `info` also counts as success, so bodies that are not BaseResponses (TenantCityResult) are never
 * errors. The repositories turn an error info into `ResponseError(info)` (listener calls, geo
 * calls) or `RequestResult.Warning(info)` (suspend calls); a transport failure (IOException, HTTP
 * error status) into `RequestResult.Error` / `onError(throwable)`.
 *
 * Lists of structured values (addresses, options, cart) are sent as one JSON string parameter;
 * lists of ids as comma-separated strings.
 */
interface ApiService {

    //region tenant
    /** The app configuration (the cities this app offers). */
    @GET("tenant/config")
    fun appConfig(): Single<AppConfigResponse>

    @GET("tenant/settings")
    fun settings(@Query("city_id") cityId: String): Single<SettingsResponse>

    /** The cities the tenant serves, with their bounding polygons. */
    @GET("tenant/cities")
    fun tenantCities(): Single<TenantCityResult>

    @GET("tenant/tariffs")
    fun tariffs(
        @Query("city_id") cityId: String,
        @Query("client_id") clientId: String,
        @Query("client_type") clientType: String
    ): Single<TariffListResponse>

    /** The car models of the city's tariffs (the car filter), fetched with the tariffs. */
    @GET("tenant/car-models")
    fun carModels(@Query("city_id") cityId: String): Single<CarModelListResponse>

    @GET("tenant/tariff-groups")
    fun tariffGroups(@Query("city_id") cityId: String): Single<TariffGroupListResponse>

    @GET("tenant/news")
    fun news(
        @Query("city_id") cityId: String,
        @Query("page") page: String,
        @Query("type") type: String
    ): Single<ProviderNewsListResponse>

    /** One news item: the same body as a page, holding that item only. */
    @GET("tenant/news/item")
    fun newsItem(@Query("news_id") newsId: String): Single<ProviderNewsListResponse>

    @GET("tenant/info-page")
    fun infoPage(@Query("city_id") cityId: String): Single<CompanyInfoResponse>

    @GET("tenant/agreement")
    fun agreementPage(@Query("city_id") cityId: String): Single<AgreementPageResponse>

    @GET("tenant/confidential")
    fun confidentialPage(@Query("city_id") cityId: String): Single<ConfidentialPageResponse>

    @GET("tenant/stories")
    fun stories(@Query("city_id") cityId: String): Single<GetStoryListResponse>
    //endregion

    //region client
    @FormUrlEncoded
    @POST("client/sign-in")
    fun signIn(@Field("phone") phone: String, @Field("city_id") cityId: String): Single<SignInResponse>

    @GET("client/profile")
    fun clientProfile(@Query("client_id") clientId: String, @Query("city_id") cityId: String): Single<ClientProfileResponse>

    @FormUrlEncoded
    @POST("client/push-token")
    fun pushToken(@FieldMap params: Map<String, String>): Single<UpdatePushTokenResponse>

    @GET("client/refill")
    fun refillLink(@Query("client_id") clientId: String, @Query("sum") sum: String): Single<GetRefillPersonalResponse>

    /** Activates a referral: by its promo code or by the referral id (the other one empty). */
    @FormUrlEncoded
    @POST("client/referral/activate")
    fun activateReferral(
        @Field("client_id") clientId: String,
        @Field("promo") promo: String,
        @Field("referral_id") referralId: String
    ): Single<OrderActionResponse>

    /** Bonus balances (for paying a shop order with bonuses). */
    @GET("client/bonuses")
    fun bonuses(@Query("client_id") clientId: String, @Query("city_id") cityId: String): Single<ClientBalancesResponse>

    /** Saved ("own") addresses: home, work, others. */
    @GET("client/addresses")
    fun ownAddresses(@Query("client_id") clientId: String, @Query("city_id") cityId: String): Single<ClientOwnAddressResponse>

    /** Creates (empty address_id) or updates a saved address; `address` is one point as JSON. */
    @FormUrlEncoded
    @POST("client/addresses/save")
    fun saveOwnAddress(
        @Field("client_id") clientId: String,
        @Field("address_id") addressId: String,
        @Field("type") type: String,
        @Field("address") address: String
    ): Single<ClientOwnAddressUpdateResponse>

    @FormUrlEncoded
    @POST("client/addresses/delete")
    fun deleteOwnAddress(@Field("client_id") clientId: String, @Field("address_id") addressId: String): Single<ClientOwnAddressUpdateResponse>

    @GET("client/history")
    fun historyAddresses(@Query("client_id") clientId: String, @Query("city_id") cityId: String): Single<ClientHistoryAddressesResponse>
    //endregion

    //region order
    /** Cars near a point; `except_car_models` lists car model ids to leave out. */
    @GET("order/cars")
    fun cars(
        @Query("city_id") cityId: String,
        @Query("tariff_id") tariffId: String,
        @Query("lat") lat: String,
        @Query("lon") lon: String,
        @Query("payment_type") paymentType: String,
        @Query("except_car_models") exceptCarModels: String
    ): Single<GetCarsResponse>

    /** Prices of many tariffs for one route (keys: see OrderRepository.orderParams, `tariff_ids`). */
    @FormUrlEncoded
    @POST("order/costing")
    fun costing(@FieldMap params: Map<String, String>): Single<CostingOrderResponse>

    /** The price of one order as it would be created (same keys as order/create). */
    @FormUrlEncoded
    @POST("order/price")
    fun orderPrice(@FieldMap params: Map<String, String>): Single<PrepareOrderResponse>

    @FormUrlEncoded
    @POST("order/create")
    fun createOrder(@FieldMap params: Map<String, String>): Single<CreateOrderResponse>

    @GET("order/info")
    fun orderInfo(
        @Query("client_id") clientId: String,
        @Query("order_id") orderId: String,
        @Query("order_type") orderType: String
    ): Single<OrderInfoResponse>

    /** The client's orders that are not finished (not completed, not rejected). */
    @GET("order/active")
    fun activeOrders(@Query("client_id") clientId: String, @Query("phone") phone: String): Single<OrderListResponse>

    @FormUrlEncoded
    @POST("order/reject")
    fun rejectOrder(
        @Field("client_id") clientId: String,
        @Field("order_id") orderId: String,
        @Field("status_id") statusId: String,
        @Field("comment") comment: String
    ): Single<OrderActionResponse>

    @FormUrlEncoded
    @POST("order/tips")
    fun tips(
        @Field("client_id") clientId: String,
        @Field("order_id") orderId: String,
        @Field("type") type: String,
        @Field("value") value: String
    ): Single<OrderActionResponse>

    /** Asks the driver to call the client back. */
    @FormUrlEncoded
    @POST("order/callback")
    fun callbackToWorker(@Field("client_id") clientId: String, @Field("order_id") orderId: String): Single<OrderActionResponse>

    @GET("order/chat")
    fun chatMessages(@Query("order_id") orderId: String): Single<ChatMessageListResponse>

    /** Sends a client message; answers with the order's whole message list. */
    @FormUrlEncoded
    @POST("order/chat/send")
    fun sendChatMessage(
        @Field("client_id") clientId: String,
        @Field("order_id") orderId: String,
        @Field("text") text: String
    ): Single<ChatMessageListResponse>
    //endregion

    //region geo
    /** Known addresses nearest to the point, at most `limit`. */
    @GET("geo/reverse")
    fun reverse(
        @Query("city_id") cityId: String,
        @Query("lat") lat: String,
        @Query("lon") lon: String,
        @Query("limit") limit: String
    ): Single<ReverseResponse>

    @GET("geo/autocomplete")
    fun autocomplete(
        @Query("city_id") cityId: String,
        @Query("lat") lat: String,
        @Query("lon") lon: String,
        @Query("text") text: String
    ): Single<AutocompleteResponse>

    /** Travel durations from each origin ("lat,lon;lat,lon…") to the point, one result per origin. */
    @GET("geo/distance")
    fun distanceMatrix(
        @Query("origins") origins: String,
        @Query("lat") lat: String,
        @Query("lon") lon: String
    ): Single<DistanceMatrixResponse>
    //endregion

    //region shop
    /** The providers of a shop tariff (or the one provider asked for), with their addresses. */
    @GET("shop/providers")
    fun providers(
        @Query("city_id") cityId: String,
        @Query("tariff_id") tariffId: String,
        @Query("provider_id") providerId: String
    ): Single<ProviderListResponse>

    /** Sections and products of a provider; `address_id` gives the stock at that shop address. */
    @GET("shop/catalog")
    fun catalog(@Query("provider_id") providerId: String, @Query("address_id") addressId: String): Single<CatalogResponse>

    /** Stores the client's cart (`cart` as JSON) and answers with it as the server priced it. */
    @FormUrlEncoded
    @POST("shop/cart")
    fun cart(
        @Field("client_id") clientId: String,
        @Field("provider_id") providerId: String,
        @Field("cart") cart: String
    ): Single<CartResponse>

    /** Delivery intervals of a provider on a date ("dd.MM.yyyy"). */
    @GET("shop/intervals")
    fun intervals(
        @Query("provider_id") providerId: String,
        @Query("city_id") cityId: String,
        @Query("date") date: String
    ): Single<IntervalListResponse>
    //endregion

    //region boats
    @GET("boats/list")
    fun boats(@Query("tariff_id") tariffId: String): Single<BoatListResponse>

    @GET("boats/piers")
    fun piers(@Query("city_id") cityId: String): Single<PierListResponse>
    //endregion
}
