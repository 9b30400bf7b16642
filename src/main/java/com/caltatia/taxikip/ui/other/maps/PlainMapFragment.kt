/*
 * Connects the main screen to MapRendererView: the screen drives it through MapController, and it
 * answers through MapFactory.MapFragmentCallback. The city list is loaded once the view exists,
 * and everything waits for it. Camera requests made before it arrives are parked in pendingTarget,
 * and detect reports nothing until it is there. Each camera idle runs detect, and the city it
 * finds decides whether the address and car requests follow. city and cityReported hold the last
 * report, so a repeated city is reported only when onUpdateTenantCity forces it.
 */
package com.caltatia.taxikip.ui.other.maps

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.caltatia.taxikip.data.PreferencesHelper
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Car
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.map_objects.OnMapAttachable
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.model.tenant.City
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import stubs.map.MapRendererView

/**
 * The map on the renderer stand-in. Once the cities are loaded the camera goes to the requested
 * point, else the last precise fix, else the middle of the profile's (or the first) city. Moves
 * are instant and always reported. On idle a changed city is reported; inside a city the target's
 * address and the cars near it are asked for. While the order has a boat tariff the city's piers
 * are shown; a tap on one is reported as onDockClicked.
 */
class PlainMapFragment : Fragment(), MapController, MapRendererView.CameraListener {

    /**
     * Set by MapFactory; while it is null every report is skipped.
     */
    var callback: MapFactory.MapFragmentCallback? = null
    /**
     * Kept here so that an offset set before onCreateView still reaches the map when the view is
     * built.
     */
    var bias = 0

    private val tenantRepository: TenantRepository by inject()
    private val preferencesHelper: PreferencesHelper by inject()
    private val orderRepository: OrderRepository by inject()
    private var map: MapRendererView? = null
    private var cities: List<City>? = null
    private var city: City? = null
    /**
     * Stays false until the first report, so a first null result (outside every city) is still
     * reported.
     */
    private var cityReported = false
    private var profile: Profile? = null
    /**
     * Only the latest request made before the cities load survives; onViewCreated uses it in place
     * of the default target.
     */
    private var pendingTarget: LatLng? = null
    private var location: LatLng? = null
    private var showLocation = true
    /**
     * The pier load in progress; setOrder checks it to avoid a second load and cancels it when the
     * tariff is no longer a boat.
     */
    private var piersJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapRendererView(requireContext()).also { map ->
            this.map = map
            map.offsetY = bias
            map.listener = this
            map.onPinTap = { callback?.onDockClicked(it) }
            map.setOnTouchListener { _, event ->
                callback?.onMotionAction(event.actionMasked)
                // Returning false leaves the touch to the map, so its gestures still work; the
                // callback only hears the action.
                false
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            val cities = tenantRepository.getTenantCityListAsync()
            this@PlainMapFragment.cities = cities
            // The cities are set before the camera moves, so the first idle can already detect a
            // city.
            setShowCurrentLocation(showLocation)
            map?.moveCamera(pendingTarget ?: defaultTarget(cities))
        }
    }

    private fun defaultTarget(cities: List<City>): LatLng {
        val lat = preferencesHelper.getText("PREF_DEFAULT_LAT").toDoubleOrNull()
        val lon = preferencesHelper.getText("PREF_DEFAULT_LON").toDoubleOrNull()
        // Both stored values must parse; if either is missing or not a number, the city centres
        // are used.
        if (lat != null && lon != null) return LatLng(lat, lon)
        // The profile's city first, then the first city, then 0,0 when the list is empty.
        return (cities.firstOrNull { it.cityId == profile?.cityId } ?: cities.firstOrNull())?.centre() ?: LatLng(0.0, 0.0)
    }

    private fun moveCamera(target: LatLng) {
        if (cities == null) pendingTarget = target else map?.moveCamera(target)
    }

    /** Reports the city under the point when it changed; null while the cities load. */
    private fun detect(point: LatLng): City? {
        val found = (cities ?: return null).firstOrNull { it.polygon.encloses(point) }
        // The first call always reports; later calls report only a change, and leaving every city
        // counts as a change to null.
        if (!cityReported || found != city) {
            cityReported = true
            city = found
            callback?.onPolygonDetect(found)
        }
        return found
    }

    override fun onCameraMoveStarted() {
        callback?.onMapChangedState(1)
    }

    override fun onCameraIdle() {
        val target = map?.target ?: return
        // Outside every city, or before the cities load, the flow stops here, so there is no state
        // 2, no address and no cars.
        detect(target) ?: return
        callback?.onMapChangedState(2)
        callback?.onReverseRequest(target)
        callback?.prepareCarsRequest()
    }

    override fun showCurrentLocation(latLng: LatLng, animate: Boolean, zoom: Boolean, reverse: Boolean) {
        location = latLng
        setShowCurrentLocation(showLocation)
        moveCamera(latLng)
    }

    override fun setShowCurrentLocation(show: Boolean) {
        showLocation = show
        // Hiding keeps location, so showing the dot again redraws the last fix.
        map?.location = location?.takeIf { show }
    }

    override fun checkIfAddressContainCurrentCity(address: Address) {
        // Only updates the reported city; the camera does not move.
        detect(address.location)
    }

    override fun moveCameraToPoint(location: LatLng, animate: Boolean, zoom: Boolean, reverse: Boolean) = moveCamera(location)

    override fun setOffset(peekHeightPx: Int) {
        bias = peekHeightPx
        map?.let {
            it.offsetY = peekHeightPx
            // For a 1080x1920 view with a 600 px sheet, the marker is reported at (540, 660).
            callback?.onMarkerPositionReceived(Point(it.width / 2, (it.height - peekHeightPx) / 2))
        }
    }

    override fun setProfile(profile: Profile) {
        this.profile = profile
    }

    override fun onUpdateTenantCity() {
        val cities = cities ?: return
        val chosen = cities.firstOrNull { it.cityId == profile?.cityId }
        if (chosen != null && chosen != city) {
            // The idle that follows the move detects and reports the new city.
            moveCamera(chosen.centre())
        } else {
            // Clearing the flag makes detect report the current city even when it is unchanged.
            cityReported = false
            map?.let { detect(it.target) }
        }
    }

    override fun setOrder(order: Order) {
        if (order.tariffType != Tariff.TARIFF_TYPE_BOAT) {
            piersJob?.cancel()
            piersJob = null
            map?.pins = emptyMap()
        } else if (piersJob?.isActive != true && map?.pins.isNullOrEmpty()) {
            // Without a profile no piers are asked for.
            val profile = profile ?: return
            piersJob = lifecycleScope.launch {
                // A failed request leaves the pins empty, so the next boat setOrder tries again.
                val piers = orderRepository.pierListRequest(profile) as? RequestResult.Success ?: return@launch
                // Piers sharing an id keep the last one.
                map?.pins = piers.data.associate { it.pierId to LatLng(it.lat, it.lon) }
            }
        }
    }

    override fun showMapObjects(objects: List<OnMapAttachable>) {
        // Only Car objects are drawn; any other kind is dropped.
        map?.objects = objects.filterIsInstance<Car>().map { LatLng(it.lat, it.lon) }
    }

    override fun setAddressList(addressList: List<Address>) {
        map?.markers = addressList.filterNot { it.isAddressEmpty }.map { it.location }
    }

    override fun onUpdatePoints(animate: Boolean) {}

    override fun showRoute(route: List<LatLng>) {
        map?.route = route
    }

    override fun showCarsDuration(durations: List<Int>) {
        // For [7, 3, 5], 3 is reported; an empty list reports nothing.
        durations.minOrNull()?.let { callback?.onReceiveDurations(it) }
    }
}

/**
 * The mean of the vertices: (0,0), (0,2), (2,2), (2,0) gives (1,1).
 */
private fun City.centre() = LatLng(polygon.map { it.latitude }.average(), polygon.map { it.longitude }.average())

/** Ray casting: true when the point lies inside the polygon. */
fun List<LatLng>.encloses(point: LatLng): Boolean {
    var inside = false
    forEachIndexed { i, a ->
        val b = this[(i + size - 1) % size]
        // An edge counts when it spans the point's latitude and crosses east of the point;
        // spanning also keeps the divisor from being 0.
        if ((a.latitude > point.latitude) != (b.latitude > point.latitude) &&
            point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude
        ) inside = !inside
    }
    // For the square 0..2 and the point (1,1), only the edge at longitude 2 counts, so the result
    // is inside. An empty list gives false.
    return inside
}
