/*
 * Declares one contract for a tenant's data: locally stored cities, referrals, screen
 * configuration, news, tariffs, tariff options, bonus data and car models, plus server requests
 * that each take the client's Profile. Results come back in four styles: plain or suspend returns
 * of stored values, RequestResult wrappers from suspend requests, RequestCallbackListener
 * callbacks, and RxJava Single. Many local queries come in pairs, a blocking call and a suspend
 * call with the same result type, so callers pick whichever fits their thread. The signatures
 * impose no call order; ordering and threading are left to implementations.
 */
package com.caltatia.taxikip.data.repository.tenant

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.CarModel
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.shop.News
import com.caltatia.taxikip.data.model.tariff.BonusData
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.model.tariff.TariffGroup
import com.caltatia.taxikip.data.model.tariff.TariffOption
import com.caltatia.taxikip.data.model.tenant.AppConfig
import com.caltatia.taxikip.data.model.tenant.City
import com.caltatia.taxikip.data.model.tenant.CityContact
import com.caltatia.taxikip.data.model.tenant.Referral
import com.caltatia.taxikip.data.model.tenant.config.ScreenBlock
import com.caltatia.taxikip.data.model.tenant.config.ScreenCity
import com.caltatia.taxikip.data.model.tenant.config.ScreenConfig
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.response.ClientHistoryAddressesResponse
import com.caltatia.taxikip.data.network.response.ClientOwnAddressResponse
import com.caltatia.taxikip.data.network.response.GetCarsResponse
import com.caltatia.taxikip.data.network.response.profile.GetRefillPersonalResponse
import com.caltatia.taxikip.data.network.response.profile.addresses.ClientOwnAddressUpdateResponse
import com.caltatia.taxikip.data.network.response.shop.ProviderNewsListResponse
import com.caltatia.taxikip.data.network.response.tenant.CompanyInfoResponse
import com.caltatia.taxikip.data.network.response.tenant.GetStoryListResponse
import com.caltatia.taxikip.data.network.response.tenant.SettingsResponse
import com.caltatia.taxikip.data.network.response.tenant.TenantCityResult
import com.caltatia.taxikip.data.network.response.tenant.UpdatePushTokenResponse
import com.caltatia.taxikip.data.network.response.tenant.info_pages.AgreementPageResponse
import com.caltatia.taxikip.data.network.response.tenant.info_pages.ConfidentialPageResponse
import com.caltatia.taxikip.data.network.response.tenant.tariff.TariffGroupListResponse
import com.caltatia.taxikip.data.network.response.tenant.tariff.TariffListResponse
import com.caltatia.taxikip.data.repository.BaseRepository
import com.google.android.gms.maps.model.LatLng

import io.reactivex.Single

/**
 * Extends BaseRepository, so implementations also carry whatever that base contract requires.
 */
interface TenantRepository : BaseRepository {

    //region city
    fun getCity(cityId: String): City?

    suspend fun getCityAsync(cityId: String): City?

    fun getTenantCityList(): List<City>

    /**
     * Suspend counterpart of getTenantCityList with the same non-null list result.
     */
    suspend fun getTenantCityListAsync(): List<City>

    suspend fun deleteCityList()

    /**
     * The Boolean reports whether the save succeeded; its exact meaning is set by the
     * implementation.
     */
    suspend fun saveCityList(cityList: List<City>): Boolean

    /**
     * The result is non-null, so a city without contacts yields an empty list.
     */
    fun getCityContacts(cityId: String): List<CityContact>

    /**
     * Nullable result: null signals that the city has no contact of the given type.
     */
    fun getCityContact(
        cityId: String,
        type: String
    ): CityContact?

    fun saveCityContactList(contactList: List<CityContact>)

    /**
     * Unlike the pair saveCityList and saveCityContactList, this single suspend call takes only
     * the city list and returns a Boolean outcome.
     */
    suspend fun saveCityAndContactListTransaction(cityList: List<City>): Boolean
    //endregion

    //region referral
    fun getReferral(referralId: String): Referral?

    fun getReferralByCity(cityId: String): Referral?

    fun getReferralList(): List<Referral>

    /**
     * Referrals have no upsert, so callers must choose between insert and update themselves.
     */
    fun insertReferral(referral: Referral)

    fun updateReferral(referral: Referral)

    fun deleteReferral(referralId: String)

    fun deleteReferralList()
    //endregion

    suspend fun appConfiguration(): AppConfig

    /**
     * Blocking counterpart of the suspend appConfiguration; both return a non-null AppConfig.
     */
    fun getAppConfiguration(): AppConfig

    fun clearBlockList()

    /**
     * Screen blocks and screen cities are looked up by a String configId.
     */
    fun getBlock(configId: String): ScreenBlock?

    fun insertBlock(block: ScreenBlock)

    //region screen city list
    fun getScreenCity(configId: String): ScreenCity?

    fun insertScreenCity(city: ScreenCity)

    fun clearScreenCityList()
    //endregion

    //region screen config
    fun getScreenConfig(id: Long): ScreenConfig?

    fun insertScreenConfig(config: ScreenConfig): Long

    /**
     * Screen configs are keyed by Long: insertScreenConfig returns a Long, the same type
     * getScreenConfig looks up by.
     */
    fun clearScreenConfigList()
    //endregion

    //region news
    fun getNews(newsId: String): News?

    fun getNewsList(): List<News>

    fun insertNews(news: News)

    fun updateNews(news: News)

    /**
     * Lets a caller store a news item without knowing whether it already exists, unlike insertNews
     * or updateNews.
     */
    fun upsertNews(news: News)

    fun deleteNews(newsId: String)

    /**
     * Overload of the id-based delete that takes the whole News object instead.
     */
    fun deleteNews(news: News)

    /**
     * The only suspend call among the news operations, so it must run inside a coroutine.
     */
    suspend fun deleteNewsList()

    fun deleteProviderBannerList()
    //endregion

    //region tariff group list
    fun getTariffGroup(groupId: String): TariffGroup?

    fun getTariffGroup(groupId: Long): TariffGroup?

    fun getTariffGroupList(): List<TariffGroup>

    fun insertTariffGroup(tariffGroup: TariffGroup)

    /**
     * Batch insert is suspend, while single inserts, upserts and updates of groups are blocking.
     */
    suspend fun insertTariffGroupList(groupList: List<TariffGroup>)

    fun upsertTariffGroup(tariffGroup: TariffGroup)

    fun updateTariffGroup(tariffGroup: TariffGroup)

    fun deleteTariffGroup(tariffGroup: TariffGroup)

    fun deleteTariffGroup(groupId: String)

    /**
     * Three delete overloads mirror the lookups: by object, by String id, and by Long id. Kotlin
     * picks one by the argument's static type.
     */
    fun deleteTariffGroup(groupId: Long)

    suspend fun deleteTariffGroupList()
    //endregion

    //region tariff list
    fun getTariff(tariffId: String): Tariff?

    fun getTariffList(): List<Tariff>

    /**
     * Suspend counterpart of getTariffList.
     */
    suspend fun getTariffListAsync(): List<Tariff>

    fun getTariffListFull(): List<Tariff>

    suspend fun getTariffAsync(tariffId: String): Tariff?

    fun getTariffListOfGroup(groupId: String): List<Tariff>

    /**
     * Suspend form of getTariffListOfGroup despite the different name.
     */
    suspend fun tariffListOfGroupAsync(groupId: String): List<Tariff>

    suspend fun insertTariffList(tariffList: List<Tariff>)

    fun insertTariff(tariff: Tariff)

    suspend fun insertTariffAsync(tariff: Tariff)

    fun deleteTariffList()

    /**
     * Suspend counterpart of deleteTariffList.
     */
    suspend fun deleteTariffListAsync()
    //endregion

    //region tariff options
    fun getTariffOptionList(tariffId: String): List<TariffOption>

    suspend fun getTariffOptionListAsync(tariffId: String): List<TariffOption>

    /**
     * Same name as the String overload, but it takes no tariff id, is suspend, and returns options
     * across all tariffs.
     */
    suspend fun getTariffOptionList(): List<TariffOption>

    fun getSelectedTariffOptionList(tariffId: String): List<TariffOption>

    /**
     * Suspend counterpart of getSelectedTariffOptionList for one tariff.
     */
    suspend fun getSelectedTariffOptionListAsync(tariffId: String): List<TariffOption>

    fun insertTariffOption(option: TariffOption)

    /**
     * Sets the selection count of one option identified by its Long id.
     */
    suspend fun tariffOptionSelectedCount(
        optionId: Long,
        count: Int
    )

    suspend fun resetCheckedOptionList(tariffId: String)

    /**
     * Overload without a tariff id, covering every tariff rather than one.
     */
    suspend fun resetCheckedOptionList()

    /**
     * Blocking variant that takes the whole option instead of an id and count.
     */
    fun setTariffOptionSelectedCount(option: TariffOption)

    fun deleteTariffOptions()

    suspend fun deleteTariffOptionsAsync()
    //endregion

    //region bonus data list
    fun getBonusData(tariffId: String): BonusData?

    suspend fun getBonusDataAsync(tariffId: String): BonusData?

    fun insertBonusData(bonusData: BonusData)

    /**
     * Suspend counterpart of insertBonusData.
     */
    suspend fun insertBonusDataAsync(bonusData: BonusData)

    fun updateBonusData(bonusData: BonusData)

    fun deleteBonusData(bonusData: BonusData)

    fun deleteBonusDataList()

    /**
     * Suspend counterpart of deleteBonusDataList.
     */
    suspend fun deleteBonusDataListAsync()
    //endregion

    //region car model
    fun getCarModel(modelId: String): CarModel?

    fun getCarList(tariffId: String): List<CarModel>

    fun insertCarModel(carModel: CarModel)

    /**
     * Selection is scoped by tariffId, so the same car model can be selected for one tariff and
     * not for another.
     */
    fun setCarModelSelectedState(
        tariffId: String,
        carModel: CarModel
    )

    fun resetCheckedCarModelList(tariffId: String)

    /**
     * Returns an empty list, not null, when nothing is checked for the tariff.
     */
    fun getCheckedCarModelList(tariffId: String): List<CarModel>

    /**
     * Suspend reset over all tariffs, unlike the per-tariff blocking resetCheckedCarModelList.
     */
    suspend fun resetAllCheckedCarModelList()

    suspend fun deleteCarModels()
    //endregion

    //region request
    //city tariff list
    suspend fun cityTariffList(cityId: String): List<Tariff>

    /**
     * Blocking counterpart of the suspend cityTariffList.
     */
    fun getCityTariffList(cityId: String): List<Tariff>

    // Auth
    suspend fun updatePushTokenRequest(
        profile: Profile,
        cityId: String,
        deviceName: String,
        servicePush: String,
        token: String,
        uuid: String
    ): RequestResult<UpdatePushTokenResponse>

    // Profile
    suspend fun getRefillPersonalLink(
        profile: Profile,
        sum: String
    ): RequestResult<GetRefillPersonalResponse>

    // Referral System
    fun getReferralSystemList(
        profile: Profile,
        listener: RequestCallbackListener
    )

    /**
     * Returns nothing; the outcome reaches the caller only through the listener.
     */
    fun activateReferralCodeRequest(
        profile: Profile,
        promo: String,
        listener: RequestCallbackListener
    )

    /**
     * Takes a referral id, whereas activateReferralCodeRequest takes a promo string.
     */
    fun activateReferralSystemRequest(
        profile: Profile,
        referralId: String,
        listener: RequestCallbackListener
    )

    // Taxi order
    suspend fun carsRequest(
        profile: Profile,
        latLng: LatLng,
        exceptCarModels: List<CarModel>,
        tariff: Tariff,
        paymentType: String
    ): RequestResult<GetCarsResponse>

    fun getAccessibleCarListRequest(
        profile: Profile,
        tariffId: String,
        listener: RequestCallbackListener
    )

    /**
     * Shares its name with the local getTariffList, but this overload is a server request that
     * reports through the listener.
     */
    fun getTariffList(
        profile: Profile,
        listener: RequestCallbackListener
    )

    suspend fun tariffGroupListRequest(
        profile: Profile
    ): RequestResult<TariffGroupListResponse>

    /**
     * Returns the raw tariff response wrapped in RequestResult; converting it into stored Tariff
     * rows is up to the caller.
     */
    suspend fun tariffListRequest(
        profile: Profile
    ): RequestResult<TariffListResponse>

    /**
     * Listener-based request scoped to one order by its id.
     */
    fun getCallbackToWorker(
        profile: Profile,
        orderId: String,
        listener: RequestCallbackListener
    )
    //endregion

    //region settings request
    suspend fun getSettingsRequest(
        profile: Profile
    ): RequestResult<SettingsResponse>
    //endregion

    suspend fun getTenantCity(
        profile: Profile
    ): RequestResult<TenantCityResult>

    /**
     * Despite the name, it returns at most one Tariff for the given id, with null when none comes
     * back.
     */
    suspend fun getTariffListRequest(
        profile: Profile,
        tariffId: String
    ): Tariff?

    suspend fun setTariffPriceInfo(
        tariffId: String,
        fix: Boolean,
        summaryCost: String,
        summaryCostNoDiscount: String
    )

    /**
     * Returns an RxJava Single, so results and errors reach a subscriber rather than a listener.
     */
    fun getInfoPage(
        profile: Profile
    ): Single<CompanyInfoResponse>

    fun getAgreementPage(
        profile: Profile
    ): Single<AgreementPageResponse>

    fun getConfidentialPage(
        profile: Profile
    ): Single<ConfidentialPageResponse>

    //region tenant request
    suspend fun getStoryListRequest(
        profile: Profile
    ): RequestResult<GetStoryListResponse>

    /**
     * Page and type are passed as strings; this form returns the raw response in RequestResult.
     */
    suspend fun requestNewsListRequest(
        profile: Profile,
        page: String,
        type: String
    ): RequestResult<ProviderNewsListResponse>

    /**
     * Returns news already mapped into News models instead of a RequestResult wrapper.
     */
    suspend fun requestNewsListAsync(
        profile: Profile,
        page: String,
        type: String
    ): List<News>

    /**
     * Callback form of the same news list request.
     */
    fun requestNewsList(
        profile: Profile,
        page: String,
        type: String,
        listener: RequestCallbackListener
    )

    /**
     * Requests one news item by id.
     */
    fun requestNews(
        profile: Profile,
        newsId: String,
        listener: RequestCallbackListener
    )
    //endregion

    //region reader
    suspend fun favoriteAddressRequest(
        profile: Profile
    ): RequestResult<ClientOwnAddressResponse>

    /**
     * Suspend counterpart of the Single and listener forms of getClientHistoryAddress.
     */
    suspend fun historyAddressRequest(
        profile: Profile
    ): RequestResult<ClientHistoryAddressesResponse>

    fun getClientProfile(
        profile: Profile,
        listener: RequestCallbackListener
    )

    /**
     * Listener form; the overload below offers the same request as a Single.
     */
    fun getClientOwnAddresses(
        profile: Profile,
        listener: RequestCallbackListener
    )

    fun getClientOwnAddresses(
        profile: Profile
    ): Single<ClientOwnAddressResponse>

    /**
     * Listener form; the overload below offers the same request as a Single.
     */
    fun getClientHistoryAddress(
        profile: Profile,
        listener: RequestCallbackListener
    )

    fun getClientHistoryAddress(
        profile: Profile
    ): Single<ClientHistoryAddressesResponse>

    /**
     * Listener-based request with the client's Profile as its only input.
     */
    fun getDownloadLinks(
        profile: Profile,
        listener: RequestCallbackListener
    )
    //endregion

    //region writer
    suspend fun createClientOwnAddress(
        profile: Profile,
        address: Address
    ): RequestResult<ClientOwnAddressUpdateResponse>

    /**
     * Removes a saved address by its String id and returns the server's update response.
     */
    suspend fun deleteClientOwnAddress(
        profile: Profile,
        addressId: String
    ): RequestResult<ClientOwnAddressUpdateResponse>

    /**
     * The address data and the id of the entry it replaces are passed separately.
     */
    suspend fun updateClientAddressRequest(
        profile: Profile,
        address: Address,
        addressId: String
    ): RequestResult<ClientOwnAddressUpdateResponse>
    //endregion
}
