/*
 * Robolectric tests of the taxi main screen, each driving MainTaxiActivity through its views, map
 * and presenter against the test server. start() grants location, simulates a GPS fix, launches
 * the activity and waits until a tariff and a pickup address are shown. The getters main,
 * fragment, presenter and map are re-read on every access from the current controller, so they
 * follow a screen that was started again. Helpers search for the destination, place an order and
 * go through the login, and the tests then check the server's stored orders, the started intents
 * and the views. Tests that sign in call signIn() before start().
 */
package com.caltatia.taxikip.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.AppTest
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteDialog
import com.caltatia.taxikip.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.caltatia.taxikip.ui.login.LoginActivity
import com.caltatia.taxikip.ui.main.taxi.MainTaxiActivity
import com.caltatia.taxikip.ui.main.taxi.fragments.MainFragment
import com.caltatia.taxikip.ui.map.MapActivity
import com.caltatia.taxikip.ui.tracking.TrackingActivity
import com.caltatia.taxikip.util.DateUtils
import com.caltatia.taxikip.util.business.BusinessUtils
import com.google.android.gms.maps.model.LatLng
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import stubs.map.MapRendererView
import stubs.server.StubServer

/**
 * KoinComponent supplies the get<ProfileRepository>() call that signIn() uses to store a profile.
 */
class MainScreenTest : AppTest(), KoinComponent {

    /**
     * Set by start(); every other helper reaches the activity through it, so calling any of them
     * before start() fails on the uninitialized lateinit.
     */
    private lateinit var controller: ActivityController<MainTaxiActivity>
    private val main get() = controller.get()
    /**
     * The cast fails if the main container holds another fragment, so presenter only works while
     * MainFragment is shown.
     */
    private val fragment get() = main.supportFragmentManager.findFragmentById(R.id.main_container) as MainFragment
    private val presenter get() = fragment.presenter
    /**
     * Looked up by tag on each access; the !! throws if the map fragment is not attached.
     */
    private val map get() = main.supportFragmentManager.findFragmentByTag("map_factory_key")!!.requireView() as MapRendererView

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = main.findViewById<View>(id).isShown

    /**
     * Collects texts depth-first in child order, so a row with a name and a price yields both, and
     * an EditText counts as a TextView; other views add nothing, so an image-only row gives an
     * empty list.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Clicks the first laid-out row with any text starting with the prefix, so "Post office" would
     * also match "Post office 2"; only attached children are searched, and first() throws
     * NoSuchElementException when none matches.
     */
    private fun RecyclerView.click(text: String) =
        (0 until childCount).map { getChildAt(it) }.first { row -> texts(row).any { it.startsWith(text) } }.performClick()

    /**
     * Stores an authorized profile in the repository; the tests call it before start(), so the
     * screen is created already signed in.
     */
    private fun signIn(clientId: String = "101", phone: String = "79001234567", type: String = "base") =
        get<ProfileRepository>().updateProfile(Profile(clientId = clientId, phone = phone, authorized = true, clientType = type))

    /** Starts the app at a GPS fix, by default by "Old courtyard" (Varvarka street 6), waiting for the tariff and pickup. */
    private fun start(at: LatLng = LatLng(55.7518, 37.6275), tariff: String = "Economy", pickup: String = "Old courtyard") {
        // Permission and location are set before startMain(), so the screen already has a granted
        // permission and a fix when it is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = at.latitude; longitude = at.longitude; accuracy = 5f }
        )
        controller = startMain()
        // Both the tariff name and the pickup prefix must match, so a start in another city passes
        // its own pair, as Kazan does with "Standard" and "Baumana street".
        waitUntil { presenter.tariff?.name == tariff && text(R.id.tv_search_address).startsWith(pickup) }
    }

    private fun order() = main.findViewById<View>(R.id.action_button).performClick()

    /** Opens the address search for the destination and returns its result list. */
    private fun search(text: String): RecyclerView {
        main.findViewById<View>(R.id.tv_add_address).performClick()
        idle()
        // single() throws unless exactly one AutocompleteDialog is attached to the fragment's
        // child manager.
        val dialog = fragment.childFragmentManager.fragments.filterIsInstance<AutocompleteDialog>().single().dialog!!
        dialog.findViewById<EditText>(R.id.ed_street).setText(text)
        val list = dialog.findViewById<RecyclerView>(R.id.rv_addresses)
        // The wait always looks for "Post office", whatever text was typed, so every caller
        // expects that suggestion in the list.
        waitUntil { "Post office" in texts(list) }
        return list
    }

    /** Orders signed out, signs in through the login and orders again, returning the tracking's intent. */
    private fun orderThroughTheLogin(): Intent {
        order()
        // The signed-out order starts an activity for result; its intent is reused both to build
        // the login and to hand the login's result back.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(2320, started.requestCode)
        val login = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText("79001234567")
        login.findViewById<View>(R.id.btn_sign_in).performClick()
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Delivers RESULT_OK with no data to main as the result for that same intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        // The second order waits until the presenter has both the authorized profile and a tariff
        // again.
        waitUntil { presenter.profile?.authorized == true && presenter.tariff != null }
        order()
        var intent: Intent? = null
        // startedActivity is read inside the lambda and kept in intent, so the intent that ended
        // the wait is the one returned.
        waitUntil { intent = startedActivity(main); intent?.component?.className == TrackingActivity::class.java.name }
        return intent!!
    }

    @Test
    fun startShowsTheServersTariffs() {
        start()
        assertTrue("Economy" in texts(main.findViewById(R.id.rv_tariff)))
        // Without signIn(), no "Business" tariff is listed; the corp client test below expects
        // one.
        assertTrue(presenter.tariffList.none { it.name == "Business" })

        // The city found on the map is the profile's city: its groups, the order after signing in, the tracking.
        map.moveCamera(LatLng(55.7905, 49.116))
        // At these Kazan coordinates only the "Rides" group and the "Standard" tariff are
        // expected, unlike the three groups and "Economy" at the Moscow start point.
        waitUntil { texts(main.findViewById(R.id.rv_tariff_groups)) == listOf("Rides") && presenter.tariff?.name == "Standard" }
        val intent = orderThroughTheLogin()
        // The only stored order carries city_id 2, the city found at the Kazan coordinates.
        assertEquals("2", server.orders.values.single().params["city_id"])
        val tracking = Robolectric.buildActivity(TrackingActivity::class.java, intent).setup().get()
        // The cost ends with the ruble symbol as BusinessUtils gives it for the tracking activity.
        waitUntil { tracking.findViewById<TextView>(R.id.tv_cost).text.endsWith(BusinessUtils.getCurrencySymbol(tracking, "RUB")) }
        tracking.findViewById<View>(R.id.btn_call_dispatcher).performClick()
        // The dispatcher button starts an intent whose data is this city's phone number.
        assertEquals("tel:+78430000002", startedActivity(tracking).data.toString())
    }

    @Test
    fun tariffsOfOtherClientTypesAreShownToThem() {
        signIn("102", "79007654321", "corp")
        start()
        // A corp client at the same start point gets a list that includes "Business".
        assertTrue(presenter.tariffList.any { it.name == "Business" })
    }

    @Test
    fun pickupFollowsTheMapAndShowsTheArrivalTime() {
        start()
        // toIntOrNull() passes only once the pointer label holds a whole number, and the label
        // must also be shown.
        waitUntil { text(R.id.pointer_time).toIntOrNull() != null && shown(R.id.pointer_time) }
        // 256·2^15/360 = 8388608/360 ≈ 23301.7 pixels per degree, the scale for 256-pixel tiles at
        // zoom 15; the drag is (37.6275−37.6128)·23301.7 ≈ 342.5 px across and
        // (55.7587−55.7518)·23301.7 ≈ 160.8 px down, the offsets from the start fix to 55.7587,
        // 37.6128, which the picker test resolves to "Post office".
        val scale = 256 * 2.0.pow(15) / 360
        val x = ((37.6275 - 37.6128) * scale).toFloat()
        val y = ((55.7587 - 55.7518) * scale).toFloat()
        // Down at the origin, then a move by those offsets: while the finger is down the pickup
        // reads "Locating", and only after ACTION_UP does it show the new address.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0))
        waitUntil { text(R.id.tv_search_address).startsWith("Locating") }
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        waitUntil { text(R.id.tv_search_address).startsWith("Post office") }
    }

    @Test
    fun groupChipsAndTariffSelection() {
        start()
        val groups = main.findViewById<RecyclerView>(R.id.rv_tariff_groups)
        // Index 2 in the next check is the "Other" chip because of this order.
        assertEquals(listOf("Rides", "Delivery", "Other"), texts(groups))
        val tariffs = main.findViewById<RecyclerView>(R.id.rv_tariff)
        groups.click("Other")
        assertTrue(groups.getChildAt(2).findViewById<CompoundButton>(R.id.tv_group_name).isChecked)
        // Choosing "Other" refills the tariff list, headed by "Movers", and also shows that first
        // tariff in the header.
        waitUntil { texts(tariffs).first() == "Movers" && text(R.id.tv_bg_tariff_name) == "Movers" }
        groups.click("Rides")
        // Back in "Rides", its first tariff, "Economy", is selected again.
        waitUntil { text(R.id.tv_bg_tariff_name) == "Economy" }
        tariffs.click("Comfort")
        waitUntil { text(R.id.tv_bg_tariff_name) == "Comfort" }
        assertEquals("Order", text(R.id.tv_checkout))
    }

    @Test
    fun searchAddsTheDestinationAndPricesTheRoute() {
        start()
        // Picking the "Post office" suggestion fills the destination field and draws a route on
        // the map.
        search("Tverskaya").click("Post office")
        waitUntil { text(R.id.tv_add_address).startsWith("Post office") && map.route.isNotEmpty() }
        waitUntil { presenter.tariffList.first { it.name == "Economy" }.predvPrice != null }
        // The Economy price is read from the presenter once it is computed, and it must then
        // appear in some row of the tariff list.
        val price = presenter.tariffList.first { it.name == "Economy" }.predvPrice!!
        waitUntil { texts(main.findViewById(R.id.rv_tariff)).any { it.contains(price) } }
    }

    @Test
    fun pickingOnTheMapStoresThePoint() {
        start()
        // The "select on map" row starts MapActivity for result with request code 2461.
        search("Tverskaya").click(main.getString(R.string.select_on_map))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(2461, started.requestCode)
        val picker = Robolectric.buildActivity(MapActivity::class.java, started.intent).setup().get()
        // With the picker's camera at these coordinates, its address label resolves to "Post
        // office".
        picker.findViewById<MapRendererView>(R.id.map_view).moveCamera(LatLng(55.7587, 37.6128))
        waitUntil { picker.findViewById<TextView>(R.id.tv_map_address).text == "Post office" }
        picker.findViewById<View>(R.id.btn_confirm_address).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // main is paused and stopped before the result arrives and restarted after it, the same
        // lifecycle as coming back from another activity.
        controller.pause().stop()
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        controller.restart().start().resume()
        waitUntil { text(R.id.tv_add_address).startsWith("Post office") }
    }

    @Test
    fun firstStepTakesTheDestinationThenThePickup() {
        signIn()
        val kazan = LatLng(55.7905, 49.116)
        // Kazan's settings turn the first step on; the main screen reads them when it is next created.
        start(kazan, "Standard", "Baumana street")
        assertTrue(shown(R.id.layout_parent_full))
        // Destroying and starting again builds a new activity; the getters then read the new
        // controller.
        controller.pause().stop().destroy()
        start(kazan, "Standard", "Baumana street")
        val list = main.findViewById<RecyclerView>(R.id.rv_address_selection)
        // The new screen shows the address selection list, whose "University" row sets the
        // destination.
        waitUntil { texts(list).any { it.startsWith("University") } }
        list.click("University")
        waitUntil { shown(R.id.layout_parent_full) && text(R.id.tv_add_address).startsWith("University") }
        // The pickup stays at the GPS fix's address after the destination is chosen.
        assertTrue(text(R.id.tv_search_address).startsWith("Baumana street"))
    }

    @Test
    fun orderingSignedOutGoesThroughTheLogin() {
        start()
        val id = orderThroughTheLogin().getStringExtra("id")
        // The tracking intent's "id" extra is the server id of the single stored order, as a
        // string.
        assertEquals("${server.orders.values.single().id}", id)
    }

    @Test
    fun orderingOpensTheTracking() {
        signIn()
        start()
        order()
        var intent: Intent? = null
        // Any started activity ends the wait; the next assertion checks that it is
        // TrackingActivity.
        waitUntil { intent = startedActivity(main); intent != null }
        val created = server.orders.values.single()
        assertEquals(TrackingActivity::class.java.name, intent!!.component!!.className)
        // The extras id, number and type match the stored order, with the type "TAXI".
        assertEquals(listOf("${created.id}", created.number, "TAXI"), listOf("id", "number", "type").map { intent!!.getStringExtra(it) })
    }

    /** Signed in, orders Comfort, whose prepayment the billing stand-in never confirms. */
    private fun orderAwaitingPrepayment(): StubServer.StoredOrder {
        signIn()
        start()
        main.findViewById<RecyclerView>(R.id.rv_tariff).click("Comfort")
        waitUntil { text(R.id.tv_bg_tariff_name) == "Comfort" }
        order()
        // Waits for the stored order and then idles once more before the caller checks for a
        // started activity.
        waitUntil { server.orders.isNotEmpty() }
        idle()
        return server.orders.values.single()
    }

    @Test
    fun prepaymentIsAwaitedBeforeTheTracking() {
        val created = orderAwaitingPrepayment()
        // While waitingPrepayment stays non-zero, no activity has been started.
        assertNull(startedActivity(main))
        // Once it is set to 0, an activity gets started.
        created.waitingPrepayment = 0
        waitUntil { startedActivity(main) != null }
    }

    @Test
    fun leavingTheScreenEndsTheWaitForThePrepayment() {
        val created = orderAwaitingPrepayment()
        // The screen is destroyed while the order still waits; after waitingPrepayment becomes 0
        // and three idle rounds, the order's status must be the same as before.
        controller.pause().stop().destroy()
        created.waitingPrepayment = 0
        val status = created.status
        repeat(3) { idle() }
        assertEquals(status, created.status)
    }

    @Test
    fun tooEarlyPreOrderIsRefused() {
        signIn()
        start()
        // The order time is set to now, formatted with DateUtils.ORDER_TIME_FORMAT, which is too
        // early for this tariff.
        presenter.prepareOrderTime(SimpleDateFormat(DateUtils.ORDER_TIME_FORMAT, Locale.getDefault()).format(Date()))
        order()
        // While the snackbar does not exist, the ?. calls yield null and the == true comparison
        // keeps the wait going.
        waitUntil { main.findViewById<TextView>(R.id.snackbar_text)?.text?.startsWith("This tariff takes orders for") == true }
    }

    @Test
    fun networkFailureOffersSettingsAndRepeat() {
        start()
        // With the server stopped, moving the camera to Kazan triggers a request that fails and
        // shows the no-connection dialog.
        server.stop()
        fun dialog() = main.supportFragmentManager.fragments.filterIsInstance<HasNoConnectionDialog>().firstOrNull()
        fun button(id: Int) = dialog()!!.dialog!!.findViewById<View>(id)
        map.moveCamera(LatLng(55.7905, 49.116))
        waitUntil { dialog() != null }
        button(R.id.btn_right).performClick()
        // The right button starts the internet connectivity settings panel, and the dialog then
        // closes.
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(main).nextStartedActivityForResult.intent.action)
        waitUntil { dialog() == null }
        map.moveCamera(LatLng(55.7518, 37.6275))
        waitUntil { dialog() != null }
        // "repeat" runs the tariff request again, which fails (and is reported) again
        val failures = { ShadowLog.getLogsForTag("FirebaseCrashlytics").size }
        val before = failures()
        button(R.id.btn_left).performClick()
        waitUntil { failures() > before }
    }

    @Test
    fun outsideEveryCityTheServiceIsNotOffered() {
        start()
        // These coordinates lie outside every city: the warning replaces the scrolling panel and
        // no tariff is selected.
        map.moveCamera(LatLng(56.5, 40.0))
        waitUntil { shown(R.id.tv_big_warning) && !shown(R.id.nested_scroll) }
        assertNull(presenter.tariff)
        map.moveCamera(LatLng(55.7518, 37.6275))
        // Returning to the start point hides the warning and selects "Economy" again.
        waitUntil { !shown(R.id.tv_big_warning) && presenter.tariff?.name == "Economy" }
    }
}
