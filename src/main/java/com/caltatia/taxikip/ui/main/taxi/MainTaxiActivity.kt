/*
 * Hosts MainFragment and feeds it from the activity: location fixes, the results of some started
 * activities, and a city picked in ChooseCityActivity. Location updates start only after
 * checkLocationPermissionsNew finds or obtains a location permission, and every fix both sets
 * currentLocation and goes to the fragment's handleLocation. The toolbar menu opens the city
 * chooser or the news. It also dials the dispatcher, but only once setDispatcherPhone and
 * changeContactUsVisibility have together made that item visible.
 */
package com.caltatia.taxikip.ui.main.taxi

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.ui.choose_city.ChooseCityActivity
import com.caltatia.taxikip.ui.main.taxi.fragments.MainFragment
import com.caltatia.taxikip.ui.other.news.NewsActivity
import com.caltatia.taxikip.util.hasSomePermissions
import com.caltatia.taxikip.util.ui.getColorFromAttr
import com.google.android.gms.maps.model.LatLng
import org.koin.android.ext.android.inject

/**
 * Adds MainFragment once the client's active orders are known, so that a single one reopens its
 * tracking.
 */
class MainTaxiActivity : MvpLocalizedCompatActivity(R.layout.activity_main_taxi) {

    private val orderRepository: OrderRepository by inject()
    private val profileRepository: ProfileRepository by inject()
    /**
     * Fine and coarse location are requested together; the result check accepts either one.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * One listener instance is kept so that the object removed in onDestroy is the same one that
     * was registered.
     */
    private val locationListener = LocationListener { onLocation(it) }
    /**
     * Looked up on each read, so it is null until the transaction in onCreate commits; every
     * caller uses a safe call and skips the fragment until then.
     */
    private val mainFragment get() = supportFragmentManager.findFragmentById(R.id.main_container) as? MainFragment
    private var dispatcherPhone = ""
    private var isContactUsVisible = false

    val primaryColor by lazy { getColorFromAttr(R.attr.content_text) }
    val secondaryColor by lazy { getColorFromAttr(R.attr.content_stroke) }
    val backgroundColor by lazy { getColorFromAttr(android.R.attr.colorBackground) }
    var currentLocation: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Runs only on first creation, because after recreation the fragment manager restores
        // MainFragment itself. launchWhenStarted suspends the block until the activity is started.
        if (savedInstanceState == null) lifecycleScope.launchWhenStarted {
            orderRepository.refreshActiveOrders(profileRepository.getProfileAsync())
            supportFragmentManager.beginTransaction().replace(R.id.main_container, MainFragment()).commit()
        }
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        super.onDestroy()
    }

    fun checkLocationPermissionsNew() {
        // Granted already: updates start at once. Otherwise the request's answer arrives in
        // onRequestPermissionsResult under the same code 5702, which must stay equal in both
        // places.
        if (hasSomePermissions(*permissions)) startLocationUpdates()
        else ActivityCompat.requestPermissions(this, permissions, 5702)
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Only enabled providers are used. Each one first delivers its last known fix, if any, and
        // is then polled every 5000 ms or 10 m; with two providers currentLocation holds whichever
        // fix came last.
        manager.getProviders(true).forEach { provider ->
            manager.getLastKnownLocation(provider)?.let { onLocation(it) }
            manager.requestLocationUpdates(provider, 5000L, 10f, locationListener)
        }
    }

    private fun onLocation(location: Location) {
        currentLocation = LatLng(location.latitude, location.longitude)
        mainFragment?.handleLocation(location)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One granted permission is enough, so coarse location alone still starts updates.
        if (requestCode == 5702 && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) startLocationUpdates()
    }

    fun setDispatcherPhone(phone: String) {
        dispatcherPhone = phone
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again with the new phone.
        invalidateOptionsMenu()
    }

    fun changeContactUsVisibility(isVisible: Boolean) {
        isContactUsVisible = isVisible
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main_taxi, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Both conditions are needed: visible but with an empty phone, or a phone while hidden,
        // both leave the item hidden.
        menu.findItem(R.id.action_contact_us).isVisible = isContactUsVisible && dispatcherPhone.isNotEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_choose_city -> startActivityForResult(
                Intent(this, ChooseCityActivity::class.java).putExtra("arg_allow_back_action", true),
                REQUEST_CHOOSE_CITY
            )
            R.id.action_news -> startActivity(Intent(this, NewsActivity::class.java))
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            R.id.action_contact_us -> startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$dispatcherPhone")))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Results with these codes are handed to MainFragment; when the fragment is not
            // attached they are dropped.
            2320, 2461 -> mainFragment?.onActivityResult(requestCode, resultCode, data)
            // A cancelled chooser changes nothing. On RESULT_OK the map controller gets the
            // profile again and refreshes for the new city.
            REQUEST_CHOOSE_CITY -> if (resultCode == RESULT_OK) mainFragment?.mapController?.apply {
                setProfile(profileRepository.profile)
                onUpdateTenantCity()
            }
        }
    }

    companion object {
        private const val REQUEST_CHOOSE_CITY = 3101
    }
}
