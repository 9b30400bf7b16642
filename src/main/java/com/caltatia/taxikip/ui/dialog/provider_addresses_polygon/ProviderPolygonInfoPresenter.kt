/*
 * Loads the provider once when the first view attaches, shows its shops and moves the view to the
 * first of them; a null provider leaves the view empty. checkPoint records the point and at once
 * answers, from the loaded polygons, whether a shop delivers there. It then asks the reverse
 * geocoder for the nearest address, shows its text, and calls unlockMovedWithReverseFlag so the
 * view can check again.
 */
package com.caltatia.taxikip.ui.dialog.provider_addresses_polygon

import android.content.Context
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.data.network.RequestGeoResult
import com.caltatia.taxikip.data.repository.GeoRepository
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.main.provider.deliveryAddressAt
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * The provider's shops, and for a point whether one of them delivers there, with the nearest known
 * address as the marker's text.
 */
class ProviderPolygonInfoPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository,
    private val geoRepository: GeoRepository,
    private val providerId: String
) : MvpPresenter<ProviderPolygonInfoView>() {

    /**
     * Stays null until the load succeeds, and until then every point checks as not delivered.
     */
    private var provider: Provider? = null

    /** The point checked last. */
    var point: LatLng? = null
        private set

    override fun onFirstViewAttach() {
        presenterScope.launch {
            val provider = shopRepository.provider(profileRepository.profile, providerId) ?: return@launch
            this@ProviderPolygonInfoPresenter.provider = provider
            viewState.showProviderInfo(provider, provider.address)
            viewState.showAddress(provider.address.firstOrNull())
        }
    }

    fun onAddressClicked(address: ProviderAddress) = viewState.showAddress(address)

    fun checkPoint(point: LatLng) {
        this.point = point
        viewState.showMarkerState(provider?.deliveryAddressAt(point) != null)
        presenterScope.launch {
            val item = (geoRepository.reverseRequest(profileRepository.profile, point, "1") as? RequestGeoResult.Success)
                ?.data?.results?.firstOrNull()?.address
            // Label, street and house with empties and repeats removed: "Main St", "Main St", "5"
            // gives "Main St, 5". A failed request or all-empty parts fall back to the
            // unknown-address text.
            val text = item?.let { listOfNotNull(it.label, it.street, it.house).filter(String::isNotEmpty).distinct().joinToString(", ") }
            viewState.showMarkerText(text?.ifEmpty { null } ?: context.getString(R.string.address_unknown))
            viewState.unlockMovedWithReverseFlag()
        }
    }
}
