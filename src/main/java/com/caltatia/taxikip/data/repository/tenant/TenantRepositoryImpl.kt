/*
 * Holds a tenant's reference data in memory: cities and their contacts, referrals, screen blocks
 * and configs, news, tariff groups, tariffs with their options and bonus data, and car models,
 * each in a copy-on-write list. It also wraps the tenant server calls. Suspend requests return a
 * RequestResult through result(). Callback requests push their answer to a RequestCallbackListener
 * through deliver, with subscriptions kept in one CompositeDisposable that dispose clears. Single
 * requests are handed back subscribed on the IO scheduler. Only some requests write what they get:
 * cities, news, car models and settings are stored on success, while most other answers pass
 * through unchanged.
 */
package com.caltatia.taxikip.data.repository.tenant

import com.caltatia.taxikip.data.PreferencesHelper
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
import com.caltatia.taxikip.data.network.ApiClient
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
import com.caltatia.taxikip.data.repository.apiGson
import com.caltatia.taxikip.data.repository.deliver
import com.caltatia.taxikip.data.repository.result
import com.caltatia.taxikip.data.repository.toParams
import com.caltatia.taxikip.data.storage.mappers.tariff.TariffResponseToTariffMapper
import com.google.android.gms.maps.model.LatLng
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps every table in memory. The app configuration and the tenant's cities are fetched on the
 * first appConfiguration(), getTenantCityListAsync() or getCityAsync() call; the non-suspend
 * getters give what is loaded so far. The tariff list request also fetches the tariffs' car
 * models, and getCityTariffList gives the tariffs only for the city they were requested for.
 * Options live in the tariffs' option lists; an option is chosen while its count is above 0.
 */
class TenantRepositoryImpl(
    private val apiClient: ApiClient,
    private val tariffResponseToTariffMapper: TariffResponseToTariffMapper,
    private val preferencesHelper: PreferencesHelper
) : TenantRepository {

    /**
     * A getter, so apiClient.service is read again on every use and each request goes to the
     * service apiClient holds at that moment.
     */
    private val api get() = apiClient.service
    /**
     * Holds the subscriptions of the callback requests started with deliver; dispose clears it.
     */
    private val disposables = CompositeDisposable()
    /**
     * Stays null until loadTenant gets a successful appConfig answer; until then
     * getAppConfiguration gives an empty AppConfig.
     */
    private var appConfig: AppConfig? = null
    private val cities = CopyOnWriteArrayList<City>()
    private val cityContacts = CopyOnWriteArrayList<CityContact>()
    private val referrals = CopyOnWriteArrayList<Referral>()
    private val blocks = CopyOnWriteArrayList<ScreenBlock>()
    private val screenCities = CopyOnWriteArrayList<ScreenCity>()
    private val screenConfigs = CopyOnWriteArrayList<ScreenConfig>()
    private val news = CopyOnWriteArrayList<News>()
    private val tariffGroups = CopyOnWriteArrayList<TariffGroup>()
    /**
     * Filled only through insertTariff and insertTariffList; tariffListRequest does not add to it.
     */
    private val tariffs = CopyOnWriteArrayList<Tariff>()
    /**
     * The top-level options of each stored tariff; their nested options are reached only through
     * allOptions.
     */
    private val options = CopyOnWriteArrayList<TariffOption>()
    private val bonusDataList = CopyOnWriteArrayList<BonusData>()
    /**
     * Replaced on each successful model fetch inside tariffListRequest, and added to by
     * insertCarModel.
     */
    private val carModels = CopyOnWriteArrayList<CarModel>()
    /**
     * The city of the last successful tariffListRequest; it stays null until one succeeds, and
     * getCityTariffList compares against it.
     */
    private var tariffCityId: String? = null

    /**
     * Each part is fetched only while it is missing. A failed answer leaves it null or empty, so
     * the next appConfiguration, getTenantCityListAsync or getCityAsync call tries again. The
     * errors themselves are not passed on.
     */
    private suspend fun loadTenant() {
        // A Warning or Error answer is ignored. On success the config's city ids become ScreenCity
        // entries, and a null result or id list gives an AppConfig with none.
        if (appConfig == null) (api.appConfig().result() as? RequestResult.Success)?.let { config ->
            appConfig = AppConfig(config.data.result?.cityIds.orEmpty().map { ScreenCity(it) })
        }
        // getTenantCity reads nothing from the profile, so a fresh default one is passed. A server
        // answer with no cities leaves the list empty, so every later load asks again.
        if (cities.isEmpty()) getTenantCity(Profile())
    }

    /** Options with their nested options. */
    private fun allOptions(tariffId: String? = null) =
        options.filter { tariffId == null || it.tariffId == tariffId }.flatMap { listOf(it) + it.optionList }

    //region city
    override fun getCity(cityId: String): City? = cities.firstOrNull { it.cityId == cityId }

    /**
     * Waits for loadTenant first, so unlike getCity it can answer before the cities were ever
     * fetched; null when the id is unknown or the fetch failed.
     */
    override suspend fun getCityAsync(cityId: String): City? = getTenantCityListAsync().firstOrNull { it.cityId == cityId }

    /**
     * A snapshot copy: later saveCityList calls do not change a list already handed out.
     */
    override fun getTenantCityList(): List<City> = cities.toList()

    override suspend fun getTenantCityListAsync(): List<City> = loadTenant().let { getTenantCityList() }

    override suspend fun deleteCityList() = cities.clear()

    /**
     * Replaces the whole list. The result is true for any input: addAll reports a change for a
     * non-empty list, and the second term covers the empty case.
     */
    override suspend fun saveCityList(cityList: List<City>): Boolean {
        cities.clear()
        return cities.addAll(cityList) || cityList.isEmpty()
    }

    /**
     * Contacts are matched by city id alone; a city with none gives an empty list.
     */
    override fun getCityContacts(cityId: String): List<CityContact> = cityContacts.filter { it.cityId == cityId }

    override fun getCityContact(cityId: String, type: String): CityContact? =
        cityContacts.firstOrNull { it.cityId == cityId && it.type == type }

    /**
     * Appends without dropping earlier contacts, so storing the same list twice keeps both copies,
     * and getCityContact then answers the first one stored.
     */
    override fun saveCityContactList(contactList: List<CityContact>) {
        cityContacts.addAll(contactList)
    }

    /**
     * Stores only the cities; the contact list is left as it is.
     */
    override suspend fun saveCityAndContactListTransaction(cityList: List<City>): Boolean = saveCityList(cityList)
    //endregion

    //region referral
    override fun getReferral(referralId: String): Referral? = referrals.firstOrNull { it.referralId == referralId }

    /**
     * The first referral stored for the city when more than one share it.
     */
    override fun getReferralByCity(cityId: String): Referral? = referrals.firstOrNull { it.cityId == cityId }

    override fun getReferralList(): List<Referral> = referrals.toList()

    override fun insertReferral(referral: Referral) {
        referrals.add(referral)
    }

    /**
     * Removes every referral with that id and appends the new one, so it moves to the end of
     * getReferralList.
     */
    override fun updateReferral(referral: Referral) {
        deleteReferral(referral.referralId).also { insertReferral(referral) }
    }

    override fun deleteReferral(referralId: String) {
        referrals.removeAll { it.referralId == referralId }
    }

    override fun deleteReferralList() = referrals.clear()
    //endregion

    override suspend fun appConfiguration(): AppConfig = loadTenant().let { getAppConfiguration() }

    /**
     * The fallback AppConfig is not stored, so each call without a loaded config makes a new one.
     */
    override fun getAppConfiguration(): AppConfig = appConfig ?: AppConfig()

    override fun clearBlockList() = blocks.clear()

    override fun getBlock(configId: String): ScreenBlock? = blocks.firstOrNull { it.configId == configId }

    override fun insertBlock(block: ScreenBlock) {
        blocks.add(block)
    }

    //region screen city list
    override fun getScreenCity(configId: String): ScreenCity? = screenCities.firstOrNull { it.configId == configId }

    override fun insertScreenCity(city: ScreenCity) {
        screenCities.add(city)
    }

    override fun clearScreenCityList() = screenCities.clear()
    //endregion

    //region screen config
    override fun getScreenConfig(id: Long): ScreenConfig? = screenConfigs.firstOrNull { it.id == id }

    /**
     * The config is appended as given and its own id is returned; no id is assigned here.
     */
    override fun insertScreenConfig(config: ScreenConfig): Long = screenConfigs.add(config).let { config.id }

    override fun clearScreenConfigList() = screenConfigs.clear()
    //endregion

    //region news
    override fun getNews(newsId: String): News? = news.firstOrNull { it.newsId == newsId }

    override fun getNewsList(): List<News> = news.toList()

    override fun insertNews(news: News) {
        this.news.add(news)
    }

    /**
     * Replaces every stored item with the same newsId. Nothing is added when none matches, which
     * is why upsertNews checks first.
     */
    override fun updateNews(news: News) {
        this.news.replaceAll { if (it.newsId == news.newsId) news else it }
    }

    /**
     * Existence is checked by newsId, so an item with a known id overwrites the old one in place
     * rather than being appended.
     */
    override fun upsertNews(news: News) = if (getNews(news.newsId) != null) updateNews(news) else insertNews(news)

    override fun deleteNews(newsId: String) {
        news.removeAll { it.newsId == newsId }
    }

    override fun deleteNews(news: News) = deleteNews(news.newsId)

    override suspend fun deleteNewsList() = news.clear()

    /** The providers' banners are the stored news. */
    override fun deleteProviderBannerList() = news.clear()
    //endregion

    //region tariff group list
    override fun getTariffGroup(groupId: String): TariffGroup? = tariffGroups.firstOrNull { it.groupId == groupId }

    /**
     * Group ids are kept as strings, and the Long form is matched by its decimal text; for example
     * 12L finds group "12".
     */
    override fun getTariffGroup(groupId: Long): TariffGroup? = getTariffGroup(groupId.toString())

    override fun getTariffGroupList(): List<TariffGroup> = tariffGroups.toList()

    override fun insertTariffGroup(tariffGroup: TariffGroup) {
        tariffGroups.add(tariffGroup)
    }

    /**
     * Appends without checking groupId, unlike upsertTariffGroup, so repeated calls can store one
     * group more than once.
     */
    override suspend fun insertTariffGroupList(groupList: List<TariffGroup>) {
        tariffGroups.addAll(groupList)
    }

    /**
     * Matched by groupId: a known group is replaced in place and an unknown one is appended at the
     * end.
     */
    override fun upsertTariffGroup(tariffGroup: TariffGroup) =
        if (getTariffGroup(tariffGroup.groupId) != null) updateTariffGroup(tariffGroup) else insertTariffGroup(tariffGroup)

    override fun updateTariffGroup(tariffGroup: TariffGroup) {
        tariffGroups.replaceAll { if (it.groupId == tariffGroup.groupId) tariffGroup else it }
    }

    override fun deleteTariffGroup(tariffGroup: TariffGroup) = deleteTariffGroup(tariffGroup.groupId)

    override fun deleteTariffGroup(groupId: String) {
        tariffGroups.removeAll { it.groupId == groupId }
    }

    override fun deleteTariffGroup(groupId: Long) = deleteTariffGroup(groupId.toString())

    override suspend fun deleteTariffGroupList() = tariffGroups.clear()
    //endregion

    //region tariff list
    override fun getTariff(tariffId: String): Tariff? = tariffs.firstOrNull { it.tariffId == tariffId }

    override fun getTariffList(): List<Tariff> = tariffs.toList()

    /**
     * This and the other suspend tariff getters read the same in-memory list and send no request.
     */
    override suspend fun getTariffListAsync(): List<Tariff> = getTariffList()

    /**
     * The same list as getTariffList.
     */
    override fun getTariffListFull(): List<Tariff> = getTariffList()

    override suspend fun getTariffAsync(tariffId: String): Tariff? = getTariff(tariffId)

    override fun getTariffListOfGroup(groupId: String): List<Tariff> = tariffs.filter { it.tariffGroupId == groupId }

    override suspend fun tariffListOfGroupAsync(groupId: String): List<Tariff> = getTariffListOfGroup(groupId)

    /**
     * Each tariff goes through insertTariff, so its options and bonus data are replaced too.
     */
    override suspend fun insertTariffList(tariffList: List<Tariff>) = tariffList.forEach { insertTariff(it) }

    /** Also stores the tariff's options and bonus data, in place of earlier ones. */
    override fun insertTariff(tariff: Tariff) {
        // Removes one element equal to the tariff by Tariff's equals and then appends the tariff,
        // so a re-stored tariff moves to the end of the list.
        tariffs.remove(tariff)
        tariffs.add(tariff)
        // Options are swapped per tariff id. The tariff's own option objects are added, so counts
        // set later on them are seen through tariff.optionList as well.
        options.removeAll { it.tariffId == tariff.tariffId }
        options.addAll(tariff.optionList)
        // Bonus data is replaced per tariff id; a tariff without bonus data leaves any earlier
        // entry for its id in place.
        tariff.bonusData?.let { insertBonusData(it) }
    }

    override suspend fun insertTariffAsync(tariff: Tariff) = insertTariff(tariff)

    override fun deleteTariffList() = tariffs.clear()

    override suspend fun deleteTariffListAsync() = deleteTariffList()
    //endregion

    //region tariff options
    override fun getTariffOptionList(tariffId: String): List<TariffOption> = options.filter { it.tariffId == tariffId }

    override suspend fun getTariffOptionListAsync(tariffId: String): List<TariffOption> = getTariffOptionList(tariffId)

    /**
     * The top-level options of every tariff, without their nested options.
     */
    override suspend fun getTariffOptionList(): List<TariffOption> = options.toList()

    /** The chosen options of the tariff, nested ones included. */
    override fun getSelectedTariffOptionList(tariffId: String): List<TariffOption> = allOptions(tariffId).filter { it.count > 0 }

    override suspend fun getSelectedTariffOptionListAsync(tariffId: String): List<TariffOption> = getSelectedTariffOptionList(tariffId)

    override fun insertTariffOption(option: TariffOption) {
        options.add(option)
    }

    /**
     * Sets the count on every option with that id across all tariffs, nested ones included; for
     * example, optionId 5 present in two tariffs gets the new count in both.
     */
    override suspend fun tariffOptionSelectedCount(optionId: Long, count: Int) =
        allOptions().filter { it.optionId == optionId }.forEach { it.count = count }

    /**
     * Unchecks every option of the tariff, nested ones included, by setting its count to 0.
     */
    override suspend fun resetCheckedOptionList(tariffId: String) = allOptions(tariffId).forEach { it.count = 0 }

    override suspend fun resetCheckedOptionList() = allOptions().forEach { it.count = 0 }

    /**
     * Looks within the option's tariff for stored options equal to it by TariffOption's equals and
     * copies its count to them; when none is equal, nothing changes.
     */
    override fun setTariffOptionSelectedCount(option: TariffOption) =
        allOptions(option.tariffId).filter { it == option }.forEach { it.count = option.count }

    override fun deleteTariffOptions() = options.clear()

    override suspend fun deleteTariffOptionsAsync() = deleteTariffOptions()
    //endregion

    //region bonus data list
    override fun getBonusData(tariffId: String): BonusData? = bonusDataList.firstOrNull { it.tariffId == tariffId }

    override suspend fun getBonusDataAsync(tariffId: String): BonusData? = getBonusData(tariffId)

    /** Bonus data are kept one per tariff. */
    override fun insertBonusData(bonusData: BonusData) = updateBonusData(bonusData)

    override suspend fun insertBonusDataAsync(bonusData: BonusData) = insertBonusData(bonusData)

    override fun updateBonusData(bonusData: BonusData) {
        // Drops every entry for the tariff before appending the new one, so this path leaves at
        // most one entry per tariff.
        deleteBonusData(bonusData).also { bonusDataList.add(bonusData) }
    }

    override fun deleteBonusData(bonusData: BonusData) {
        bonusDataList.removeAll { it.tariffId == bonusData.tariffId }
    }

    override fun deleteBonusDataList() = bonusDataList.clear()

    override suspend fun deleteBonusDataListAsync() = deleteBonusDataList()
    //endregion

    //region car model
    override fun getCarModel(modelId: String): CarModel? = carModels.firstOrNull { it.modelId == modelId }

    /**
     * These are the stored model objects themselves, so the isChecked changes made below act on
     * the stored models.
     */
    override fun getCarList(tariffId: String): List<CarModel> = carModels.filter { it.tariffId == tariffId }

    override fun insertCarModel(carModel: CarModel) {
        carModels.add(carModel)
    }

    /**
     * Matches by modelId within the tariff and copies the given model's isChecked to each match.
     */
    override fun setCarModelSelectedState(tariffId: String, carModel: CarModel) =
        getCarList(tariffId).filter { it.modelId == carModel.modelId }.forEach { it.isChecked = carModel.isChecked }

    override fun resetCheckedCarModelList(tariffId: String) = getCarList(tariffId).forEach { it.isChecked = false }

    override fun getCheckedCarModelList(tariffId: String): List<CarModel> = getCarList(tariffId).filter { it.isChecked }

    override suspend fun resetAllCheckedCarModelList() = carModels.forEach { it.isChecked = false }

    override suspend fun deleteCarModels() = carModels.clear()
    //endregion

    //region request
    override suspend fun cityTariffList(cityId: String): List<Tariff> = getCityTariffList(cityId)

    /**
     * Gives the stored tariffs only for the city of the last successful tariffListRequest. After a
     * request for city "7", a call for "7" gets the list and one for "8" gets an empty list. The
     * list itself is whatever insertTariff stored.
     */
    override fun getCityTariffList(cityId: String): List<Tariff> = if (cityId == tariffCityId) getTariffList() else emptyList()

    /**
     * Only the client id comes from the profile; the city is the argument's, and the map lists
     * every key sent.
     */
    override suspend fun updatePushTokenRequest(
        profile: Profile,
        cityId: String,
        deviceName: String,
        servicePush: String,
        token: String,
        uuid: String
    ): RequestResult<UpdatePushTokenResponse> = api.pushToken(
        mapOf("client_id" to profile.clientId, "city_id" to cityId, "device_name" to deviceName,
            "service_push" to servicePush, "token" to token, "uuid" to uuid)
    ).result()

    override suspend fun getRefillPersonalLink(profile: Profile, sum: String): RequestResult<GetRefillPersonalResponse> =
        api.refillLink(profile.clientId, sum).result()

    /** No server list of referral systems exists: answers the stored referrals. */
    override fun getReferralSystemList(profile: Profile, listener: RequestCallbackListener) {
        // Answers at once on the calling thread, in the order pre-execute, success, post-execute.
        // An empty Disposable is handed over because there is nothing to cancel.
        listener.onPreExecute(Disposables.empty())
        listener.onSuccess(getReferralList())
        listener.onPostExecute()
    }

    /**
     * Shares the server call with activateReferralSystemRequest: a promo code goes with an empty
     * referral id, and onSuccess gets the result, or 0 when it is null.
     */
    override fun activateReferralCodeRequest(profile: Profile, promo: String, listener: RequestCallbackListener) =
        api.activateReferral(profile.clientId, promo, "").deliver(listener, disposables) { listener.onSuccess(it.result ?: 0) }

    /**
     * A referral system goes with an empty promo code.
     */
    override fun activateReferralSystemRequest(profile: Profile, referralId: String, listener: RequestCallbackListener) =
        api.activateReferral(profile.clientId, "", referralId).deliver(listener, disposables) { listener.onSuccess(it.result ?: 0) }

    /**
     * Coordinates are sent as the text of their Double values. The excluded models go as a
     * comma-joined id list, "" when none are excluded.
     */
    override suspend fun carsRequest(
        profile: Profile,
        latLng: LatLng,
        exceptCarModels: List<CarModel>,
        tariff: Tariff,
        paymentType: String
    ): RequestResult<GetCarsResponse> = api.cars(
        profile.cityId, tariff.tariffId, "${latLng.latitude}", "${latLng.longitude}", paymentType,
        exceptCarModels.joinToString(",") { it.modelId }
    ).result()

    /** onSuccess(list) gets the tariff's car models as the server lists them. */
    override fun getAccessibleCarListRequest(profile: Profile, tariffId: String, listener: RequestCallbackListener) =
        api.carModels(profile.cityId).deliver(listener, disposables) { response ->
            listener.onSuccess(response.result.filter { it.tariffId == tariffId })
        }

    /** onSuccess(list) gets the tariffs, mapped but not stored. */
    override fun getTariffList(profile: Profile, listener: RequestCallbackListener) =
        api.tariffs(profile.cityId, profile.clientId, profile.clientType).deliver(listener, disposables) {
            // Mapped into new Tariff objects that only the listener gets; the stored tariffs and
            // tariffCityId stay unchanged.
            listener.onSuccess(tariffResponseToTariffMapper.responseToCachedList(it.result))
        }

    override suspend fun tariffGroupListRequest(profile: Profile): RequestResult<TariffGroupListResponse> =
        api.tariffGroups(profile.cityId).result()

    /** On success the city's car models are fetched and stored too (their checks reset). */
    override suspend fun tariffListRequest(profile: Profile): RequestResult<TariffListResponse> {
        // The tariffs in this answer are not stored here.
        val result = api.tariffs(profile.cityId, profile.clientId, profile.clientType).result()
        if (result is RequestResult.Success) {
            // Set before the car models are fetched, so it follows the tariff answer even when the
            // model request fails.
            tariffCityId = profile.cityId
            (api.carModels(profile.cityId).result() as? RequestResult.Success)?.let { models ->
                carModels.clear()
                // The old models are cleared only when the model request succeeds; on failure the
                // earlier models stay.
                carModels.addAll(models.data.result.map { CarModel(it.modelId, it.tariffId, it.brand, it.model) })
            }
        }
        // A failed model request is not reported: the result is the tariff answer alone.
        return result
    }

    /** onSuccess(1) when the driver is asked to call back. */
    override fun getCallbackToWorker(profile: Profile, orderId: String, listener: RequestCallbackListener) =
        api.callbackToWorker(profile.clientId, orderId).deliver(listener, disposables) { listener.onSuccess(it.result ?: 0) }
    //endregion

    /** On success each setting is stored under its name: "1" and "0" as flags, other values as texts. */
    override suspend fun getSettingsRequest(profile: Profile): RequestResult<SettingsResponse> =
        api.settings(profile.cityId).result().also { result ->
            (result as? RequestResult.Success)?.data?.result?.forEach {
                // Only the exact texts "1" and "0" become booleans, "1" giving true. Any other
                // value, "true" included, is saved as text under the same name.
                when (it.value) {
                    "1", "0" -> preferencesHelper.setPref(it.name, it.value == "1")
                    else -> preferencesHelper.saveText(it.name, it.value)
                }
            }
        }

    /** On success the cities are stored in place of the earlier ones. */
    override suspend fun getTenantCity(profile: Profile): RequestResult<TenantCityResult> =
        api.tenantCities().result().also { result ->
            if (result is RequestResult.Success) saveCityList(result.data.cities.map { item ->
                City(item.cityId, item.cityName, item.phone ?: "", item.currency ?: "", item.polygon.map { LatLng(it[0], it[1]) })
            })
        }

    /**
     * Runs the full tariffListRequest, so tariffCityId and the car models are updated too. It then
     * maps the answer and picks the tariff by id without storing it. The result is null when the
     * request fails or the id is missing.
     */
    override suspend fun getTariffListRequest(profile: Profile, tariffId: String): Tariff? =
        (tariffListRequest(profile) as? RequestResult.Success)?.data?.result
            ?.let { tariffResponseToTariffMapper.responseToCachedList(it) }
            ?.firstOrNull { it.tariffId == tariffId }

    /**
     * Changes the stored tariff in place, so every holder of that object sees the new price; an
     * unknown id does nothing.
     */
    override suspend fun setTariffPriceInfo(tariffId: String, fix: Boolean, summaryCost: String, summaryCostNoDiscount: String) {
        getTariff(tariffId)?.apply {
            isFix = fix
            predvPrice = summaryCost
            this.summaryCostNoDiscount = summaryCostNoDiscount
        }
    }

    /**
     * Only the subscription is moved to the IO scheduler; where the answer is observed is left to
     * the caller, as for the two pages below.
     */
    override fun getInfoPage(profile: Profile): Single<CompanyInfoResponse> =
        api.infoPage(profile.cityId).subscribeOn(Schedulers.io())

    override fun getAgreementPage(profile: Profile): Single<AgreementPageResponse> =
        api.agreementPage(profile.cityId).subscribeOn(Schedulers.io())

    override fun getConfidentialPage(profile: Profile): Single<ConfidentialPageResponse> =
        api.confidentialPage(profile.cityId).subscribeOn(Schedulers.io())

    //region tenant request
    override suspend fun getStoryListRequest(profile: Profile): RequestResult<GetStoryListResponse> =
        api.stories(profile.cityId).result()

    /**
     * The raw answer only; requestNewsListAsync and requestNewsList also store its news.
     */
    override suspend fun requestNewsListRequest(profile: Profile, page: String, type: String): RequestResult<ProviderNewsListResponse> =
        api.news(profile.cityId, page, type).result()

    /** The page's news, stored as well; empty when the request fails. */
    override suspend fun requestNewsListAsync(profile: Profile, page: String, type: String): List<News> =
        (requestNewsListRequest(profile, page, type) as? RequestResult.Success)?.data?.let { storeNews(it) } ?: emptyList()

    /** onSuccess(list) gets the page's news, stored as well. */
    override fun requestNewsList(profile: Profile, page: String, type: String, listener: RequestCallbackListener) =
        api.news(profile.cityId, page, type).deliver(listener, disposables) { listener.onSuccess(storeNews(it)) }

    /** onSuccess(list) gets the one news item, stored as well. */
    override fun requestNews(profile: Profile, newsId: String, listener: RequestCallbackListener) =
        api.newsItem(newsId).deliver(listener, disposables) { listener.onSuccess(storeNews(it)) }

    /**
     * Null titles, texts, images and dates become "". Each item is upserted by newsId, so a page
     * fetched again updates the stored items instead of duplicating them.
     */
    private fun storeNews(response: ProviderNewsListResponse): List<News> =
        response.result?.news.orEmpty().map { News(it.newsId, it.title ?: "", it.text ?: "", it.image ?: "", it.date ?: "") }
            .onEach { upsertNews(it) }
    //endregion

    //region reader
    override suspend fun favoriteAddressRequest(profile: Profile): RequestResult<ClientOwnAddressResponse> =
        api.ownAddresses(profile.clientId, profile.cityId).result()

    override suspend fun historyAddressRequest(profile: Profile): RequestResult<ClientHistoryAddressesResponse> =
        api.historyAddresses(profile.clientId, profile.cityId).result()

    /** onSuccess(list) gets the profile answer's result, when there is one. */
    override fun getClientProfile(profile: Profile, listener: RequestCallbackListener) =
        api.clientProfile(profile.clientId, profile.cityId).deliver(listener, disposables) { listener.onSuccess(listOfNotNull(it.result)) }

    /**
     * Delivers the result field of the Single overload below, which already subscribes on the IO
     * scheduler; the history call does the same.
     */
    override fun getClientOwnAddresses(profile: Profile, listener: RequestCallbackListener) =
        getClientOwnAddresses(profile).deliver(listener, disposables) { listener.onSuccess(it.result) }

    override fun getClientOwnAddresses(profile: Profile): Single<ClientOwnAddressResponse> =
        api.ownAddresses(profile.clientId, profile.cityId).subscribeOn(Schedulers.io())

    override fun getClientHistoryAddress(profile: Profile, listener: RequestCallbackListener) =
        getClientHistoryAddress(profile).deliver(listener, disposables) { listener.onSuccess(it.result) }

    override fun getClientHistoryAddress(profile: Profile): Single<ClientHistoryAddressesResponse> =
        api.historyAddresses(profile.clientId, profile.cityId).subscribeOn(Schedulers.io())

    /** The download links are part of the tenant settings: onSuccess(list) gets that answer. */
    override fun getDownloadLinks(profile: Profile, listener: RequestCallbackListener) =
        api.settings(profile.cityId).deliver(listener, disposables) { listener.onSuccess(listOf(it)) }
    //endregion

    //region writer
    override suspend fun createClientOwnAddress(profile: Profile, address: Address): RequestResult<ClientOwnAddressUpdateResponse> =
        updateClientAddressRequest(profile, address, "")

    /**
     * Only sends the deletion; no stored list is changed here.
     */
    override suspend fun deleteClientOwnAddress(profile: Profile, addressId: String): RequestResult<ClientOwnAddressUpdateResponse> =
        api.deleteOwnAddress(profile.clientId, addressId).result()

    /** An empty addressId creates the address. */
    override suspend fun updateClientAddressRequest(
        profile: Profile,
        address: Address,
        addressId: String
    ): RequestResult<ClientOwnAddressUpdateResponse> =
        api.saveOwnAddress(profile.clientId, addressId, address.type, apiGson.toJson(address.toParams())).result()
    //endregion

    override fun dispose() {
        // clear disposes the pending subscriptions but leaves the composite usable, unlike
        // dispose, so requests started afterwards are still tracked.
        disposables.clear()
    }
}
