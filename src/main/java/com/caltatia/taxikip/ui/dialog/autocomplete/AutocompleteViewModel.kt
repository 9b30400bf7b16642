/*
 * Builds the address list for an address-picking dialog and publishes it, with a screen state and
 * the user profile, through LiveData. There are two paths. With no text, it merges saved, history
 * and reverse-geocoded addresses, but only for an authorized profile. With text, it posts
 * autocomplete suggestions, and typed text is debounced by cancelling the previous job and waiting
 * 500 ms. Each source flow emits exactly one list and turns failures into an empty list, while
 * both paths put the current-location and map-selection entries at the front.
 */
package com.caltatia.taxikip.ui.dialog.autocomplete

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.network.RequestGeoResult
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.response.ClientHistoryAddressesResponse
import com.caltatia.taxikip.data.network.response.ClientOwnAddressResponse
import com.caltatia.taxikip.data.network.response.geo.AutocompleteResponse
import com.caltatia.taxikip.data.network.response.geo.ReverseResponse
import com.caltatia.taxikip.data.repository.GeoRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.data.storage.mappers.order.AddressItemToAddressMapper
import com.caltatia.taxikip.util.business.BusinessUtils
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow

/**
 * Both dispatchers are constructor parameters with defaults, so a caller can supply other
 * dispatchers in place of Dispatchers.IO and Dispatchers.Main.
 */
class AutocompleteViewModel constructor(
    private val geoRepository: GeoRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val addressItemToAddressMapper: AddressItemToAddressMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : ViewModel() {
    /**
     * Only requestAddressForText assigns this job, so coroutines started by init or
     * fetchAddressList are never cancelled through it.
     */
    private var autocompleteJob: Job? = null
    /**
     * Every write to these LiveData fields uses postValue because it runs inside coroutines on the
     * IO dispatcher.
     */
    private val _screenStateLiveData = MutableLiveData<ScreenState>()
    val screenState: LiveData<ScreenState> = _screenStateLiveData
    private val mAddressList = MutableLiveData<List<Address>>()
    val addresses: LiveData<List<Address>> = mAddressList
    private val _profile = MutableLiveData<Profile>()
    val profile: LiveData<Profile> = _profile

    /**
     * Posts the profile first, then picks a path. A non-empty label runs autocomplete in this
     * coroutine without posting Loading. An empty label calls fetchAddressList, which posts
     * Loading and starts its own coroutine.
     */
    fun init(label: String, isGps: Boolean, location: LatLng, withCurrentLocation: Boolean, withMapSelection: Boolean) {
        viewModelScope.launch(IO) {
            _profile.postValue(profileRepository.getProfileAsync())
            if (label.isNotEmpty()) {
                autocompleteAddressListRequest(label, location, withCurrentLocation, withMapSelection)
            } else {
                fetchAddressList(location, withCurrentLocation, withMapSelection)
            }
        }
    }

    /**
     * Calling again cancels the pending job. Typing "ab" and then "abc" within 500 ms cancels the
     * "ab" job during its delay, so only "abc" is requested.
     */
    fun requestAddressForText(text: String, location: LatLng, withCurrentLocation: Boolean, withMapSelection: Boolean) {
        autocompleteJob?.cancel()
        autocompleteJob = viewModelScope.launch(IO) {
            delay(500L) //debounce timeOut
            autocompleteAddressListRequest(text, location, withCurrentLocation, withMapSelection)
        }
    }

    fun fetchAddressList(location: LatLng, withCurrentLocation: Boolean, withMapSelection: Boolean) {
        // Loading is posted on the calling thread before the coroutine starts, so observers see it
        // before any result.
        _screenStateLiveData.postValue(ScreenState.Loading)

        viewModelScope.launch(IO) {
            val profile = profileRepository.getProfileAsync()
            val resultList: MutableList<Address> = mutableListOf()
            if (profile.authorized) {
                // combine needs one emission from each flow, and each flow emits exactly once. The
                // transform therefore runs once, and collect returns after all three finish. The
                // list order is saved, then history, then reverse results. An unauthorized profile
                // gets only the pseudo entries added below.
                combine(clientAddressListRequest(), historyAddressListRequest(), reverseAddressRequest(location)) { addressList, historyList, reverseList ->
                    resultList.addAll(addressList + historyList + reverseList)
                }.collect()
            }

            if (withMapSelection) {
                resultList.add(0, Address(isLocation = true, type = "SELECT_ON_THE_MAP"))
            }
            // Both pseudo entries are inserted at index 0. CURRENT is inserted last, so it ends up
            // first and SELECT_ON_THE_MAP second.
            if (withCurrentLocation) {
                resultList.add(0, Address(isLocation = true, type = "CURRENT"))
            }

            // Success is posted before the list, so an observer can see Success while addresses
            // still holds the previous value.
            _screenStateLiveData.postValue(ScreenState.Success())
            mAddressList.postValue(resultList)
        }
    }

    /**
     * Maps each reverse-geocode result into a cached Address tagged "REVERSE", with refinement
     * taken from the result type. It then sorts the list by position as set by the mapper. On
     * error, the exception goes to Crashlytics and an empty list is emitted, so the combined list
     * still completes.
     */
    private suspend fun reverseAddressRequest(location: LatLng) : Flow<List<Address>> = flow {
        val profile = profileRepository.getProfileAsync()
        when (val response = geoRepository.reverseRequest(profile, location, "3")) {
            is RequestGeoResult.Success -> {
                val addressList: MutableList<Address> = mutableListOf()
                (response.data as ReverseResponse).results.forEach {
                    val resp = AddressItemToAddressMapper.AddressWithCityItem(profile.cityId, it.address)
                    val address = addressItemToAddressMapper.responseToCached(resp)
                    address.useType = "REVERSE"
                    address.refinement = it.type
                    addressList.add(address)
                }
                addressList.sortBy { it.position }
                emit(addressList)
            }
            is RequestGeoResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(response.throwable)
                emit(emptyList())
            }
        }
    }

    /**
     * History items with a null address are skipped. The hash is computed only after useType is
     * set on the mapped address.
     */
    private suspend fun historyAddressListRequest() : Flow<List<Address>> = flow {
        val profile = profileRepository.getProfileAsync()
        when (val response: RequestResult<ClientHistoryAddressesResponse> = tenantRepository.historyAddressRequest(profile)){
            is RequestResult.Success -> {
                val addressList: MutableList<Address> = mutableListOf()
                response.data.result.forEach { item ->
                    item.address?.let {
                        val resp = AddressItemToAddressMapper.AddressWithCityItem(profile.cityId, it)
                        val address = addressItemToAddressMapper.responseToCached(resp)
                        address.useType = "HISTORY"
                        address.hash = BusinessUtils.addressHashString(address)
                        addressList.add(address)
                    }
                }
                emit(addressList)
            }
            is RequestResult.Warning -> {
                emit(emptyList())
            }
            is RequestResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(response.throwable)
                emit(emptyList())
            }
        }
    }

    /**
     * Maps saved addresses and tags each one "SAVED", keeping the item's type and id. Position
     * follows the type: "home" gets 0, "work" gets 1 and any other type gets 2. The hash is
     * computed last, after type, useType, orderId and position have been set.
     */
    private suspend fun clientAddressListRequest() : Flow<List<Address>> = flow {
        val profile = profileRepository.getProfileAsync()
        when (val response: RequestResult<ClientOwnAddressResponse> = tenantRepository.favoriteAddressRequest(profile)) {
            is RequestResult.Success -> {
                val addressList: MutableList<Address> = mutableListOf()
                response.data.result.forEach { item ->
                    val resp = AddressItemToAddressMapper.AddressWithCityItem(profile.cityId, item.address)
                    val address = addressItemToAddressMapper.responseToCached(resp)
                    address.type = item.type
                    address.useType = "SAVED"
                    address.orderId = item.id
                    when (address.type) {
                        "home" -> {
                            address.position = 0
                        }
                        "work" -> {
                            address.position = 1
                        }
                        else -> {
                            address.position = 2
                        }
                    }
                    address.hash = BusinessUtils.addressHashString(address)
                    addressList.add(address)
                }
                emit(addressList)
            }
            is RequestResult.Warning -> {
                emit(emptyList())
            }
            is RequestResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(response.throwable)
                emit(emptyList())
            }
        }
    }

    /**
     * Runs the geo autocomplete request for the text. Suggestions with a null address are dropped,
     * and a null type becomes an empty string written into type, reverseType and refinement.
     * Unlike fetchAddressList, this posts the list before Success.
     */
    private suspend fun autocompleteAddressListRequest(text: String, location: LatLng, withCurrentLocation: Boolean, withMapSelection: Boolean) {
        val profile = profileRepository.getProfileAsync()
        when (val response = geoRepository.autocompleteRequest(profile, location, text)) {
            is RequestGeoResult.Success -> {
                val addressList: MutableList<Address> = mutableListOf()
                (response.data as AutocompleteResponse).results.forEach { item ->
                    item.address?.let {
                        val resp = AddressItemToAddressMapper.AddressWithCityItem(profile.cityId, it)
                        val type = item.type ?: ""
                        addressList.add(
                            addressItemToAddressMapper.responseToCached(resp).also {
                                it.type = type
                                it.reverseType = type
                                it.refinement = type
                            }
                        )
                    }
                }
                // The pseudo entries are prepended only on success. On an empty result, the list
                // holds just those entries.
                if (withMapSelection) {
                    addressList.add(0, Address(isLocation = true, type = "SELECT_ON_THE_MAP"))
                }
                if (withCurrentLocation) {
                    addressList.add(0, Address(isLocation = true, type = "CURRENT"))
                }

                mAddressList.postValue(addressList)
                _screenStateLiveData.postValue(ScreenState.Success())
            }
            is RequestGeoResult.Error -> {
                FirebaseCrashlytics.getInstance().recordException(response.throwable)
                _screenStateLiveData.postValue(ScreenState.Error())
            }
        }
    }
}
