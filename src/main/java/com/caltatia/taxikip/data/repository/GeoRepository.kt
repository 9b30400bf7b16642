package com.caltatia.taxikip.data.repository

import com.caltatia.taxikip.data.model.Car
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.network.ApiClient
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.network.RequestGeoResult
import com.caltatia.taxikip.data.network.response.geo.AutocompleteResponse
import com.caltatia.taxikip.data.network.response.geo.DistanceMatrixResponse
import com.caltatia.taxikip.data.network.response.geo.ReverseResponse
import com.google.android.gms.maps.model.LatLng
import io.reactivex.disposables.CompositeDisposable

/**
 * Geocoding: addresses near a point, text search and travel times of cars.
 */
class GeoRepository(private val apiClient: ApiClient) : BaseRepository {

    private val disposables = CompositeDisposable()

    /**
     * Known addresses nearest to the location, at most [limit] of them.
     */
    suspend fun reverseRequest(profile: Profile, location: LatLng, limit: String): RequestGeoResult<ReverseResponse> =
        apiClient.service.reverse(profile.cityId, "${location.latitude}", "${location.longitude}", limit).geoResult()

    suspend fun autocompleteRequest(profile: Profile, location: LatLng, text: String): RequestGeoResult<AutocompleteResponse> =
        apiClient.service.autocomplete(profile.cityId, "${location.latitude}", "${location.longitude}", text).geoResult()

    /**
     * Durations from each car to the location, in the order of carList.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun distanceMatrixRequest(profile: Profile, carList: List<Car>, location: LatLng): RequestGeoResult<DistanceMatrixResponse> =
        apiClient.service.distanceMatrix(
            carList.joinToString(";") { "${it.lat},${it.lon}" }, "${location.latitude}", "${location.longitude}"
        ).geoResult()

    /**
     * The listener form of reverseRequest: onSuccess(list) gets the ReverseItems.
     */
    fun getReverseRequest(profile: Profile, latLng: LatLng, limit: String, listener: RequestCallbackListener) {
        apiClient.service.reverse(profile.cityId, "${latLng.latitude}", "${latLng.longitude}", limit)
            .deliver(listener, disposables) { listener.onSuccess(it.results) }
    }

    override fun dispose() {
        disposables.clear()
    }
}
