/*
 * Robolectric tests of screens reached from the main screen: the city chooser and the news list
 * opened from its menu, and the boat order opened through the boat tariff. Each test starts the
 * main screen and clicks through to the next activity. It then rebuilds that activity from the
 * intent it was started with and checks its views, its presenter or the server's stored orders.
 * Small helpers wait for a started intent, a bound list row or a row holding some text, and find
 * the single shown dialog of a type.
 */
package com.caltatia.taxikip.ui.other

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.AppTest
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.boats.BoatsOrderActivity
import com.caltatia.taxikip.ui.choose_city.ChooseCityActivity
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.ui.dialog.boats_package.filter.BoatFilterDialog
import com.caltatia.taxikip.ui.dialog.boats_package.pier.PierInfoDialog
import com.caltatia.taxikip.ui.dialog.news_read.NewsReaderDialog
import com.caltatia.taxikip.ui.main.taxi.MainTaxiActivity
import com.caltatia.taxikip.ui.other.news.NewsActivity
import com.caltatia.taxikip.ui.tracking.TrackingActivity
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.map.MapRendererView

class NewsCityBoatsTest : AppTest(), KoinComponent {

    /**
     * Waits until startedActivity(from) names class T and returns that intent; T is reified, so
     * its class name is known at the call site.
     */
    private inline fun <reified T : Activity> started(from: Activity): Intent {
        var intent: Intent? = null
        waitUntil { intent = startedActivity(from); intent?.component?.className == T::class.java.name }
        return intent!!
    }

    /**
     * Clicks the menu item through main's shadow and waits for the activity of type T that it
     * starts.
     */
    private inline fun <reified T : Activity> menu(main: MainTaxiActivity, item: Int): Intent {
        shadowOf(main).clickMenuItem(item)
        return started<T>(main)
    }

    /**
     * Waits until the view holder for that adapter position is bound, so callers also use it to
     * wait until enough rows exist before reading them.
     */
    private fun RecyclerView.row(position: Int): View {
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Polls the laid-out children for one whose view with this id holds exactly this text; rows
     * without that view are skipped through the null-safe lookup.
     */
    private fun RecyclerView.rowWith(id: Int, text: String): View {
        var row: View? = null
        waitUntil {
            row = (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(id)?.text == text }
            row != null
        }
        return row!!
    }

    /**
     * Every laid-out child must contain this id, or .text on the missing view throws; only
     * attached rows are listed, so callers wait with row() first.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * single() requires exactly one attached dialog of type T; root is that dialog's view.
     */
    private inline fun <reified T : BaseDialog> FragmentActivity.dialogRoot(): View {
        idle()
        return supportFragmentManager.fragments.filterIsInstance<T>().single().root
    }

    @Test
    fun cityIsChosenFromTheMenu() {
        val intent = menu<ChooseCityActivity>(startMain().get(), R.id.action_choose_city)
        // Opened from the menu, the chooser can be left with Back; the forced chooser below is
        // started without this extra.
        assertTrue(intent.getBooleanExtra("arg_allow_back_action", false))
        val city = Robolectric.buildActivity(ChooseCityActivity::class.java, intent).setup().get()
        val list = city.findViewById<RecyclerView>(R.id.choose_city_rv)
        // Waits until row 1 is bound, so both cities are listed before texts() reads them.
        list.row(1)
        assertEquals(listOf("Moscow", "Kazan"), list.texts(R.id.tv_city))
        city.onBackPressed()
        assertTrue(city.isFinishing)

        val forced = Robolectric.buildActivity(
            ChooseCityActivity::class.java, Intent(intent).apply { removeExtra("arg_allow_back_action") }
        ).setup().get()
        // Without the extra, Back keeps the activity open and shows the select_city snackbar
        // instead.
        forced.onBackPressed()
        idle()
        assertFalse(forced.isFinishing)
        assertEquals(forced.getString(R.string.select_city), forced.window.decorView.text(R.id.snackbar_text))

        // Choosing row 1, "Kazan", stores city id 2 in the profile and finishes with RESULT_OK.
        forced.findViewById<RecyclerView>(R.id.choose_city_rv).row(1).performClick()
        assertEquals("2", get<ProfileRepository>().profile.cityId)
        assertEquals(Activity.RESULT_OK, shadowOf(forced).resultCode)
        assertTrue(forced.isFinishing)
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    fun newsArePagedRefreshedAndRead() {
        val news = Robolectric.buildActivity(NewsActivity::class.java, menu<NewsActivity>(startMain().get(), R.id.action_news))
            .setup().get()
        val list = news.findViewById<RecyclerView>(R.id.rv_news)
        val overlay = news.findViewById<View>(R.id.fullscreen_dialog)
        // The first page holds five items and the loading overlay is gone; maxPage is already 3.
        waitUntil { list.adapter!!.itemCount == 5 }
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(3, news.presenter.maxPage)

        // Each scroll to the bottom loads the next page: 5 + 5 makes 10, page 3 adds 2 for 12, and
        // a third scroll at page 3 of 3 leaves 12.
        for (count in listOf(10, 12, 12)) {
            list.scrollBy(0, 10_000)
            waitUntil { list.adapter!!.itemCount == count && !news.presenter.isLoading }
        }
        assertEquals(3, news.presenter.page)

        list.scrollToPosition(0)
        idle()
        // Refreshing shows the overlay at once, then reloads from page 1, so the list is back to 5
        // items.
        news.presenter.refreshContentList()
        assertEquals(View.VISIBLE, overlay.visibility)
        waitUntil { list.adapter!!.itemCount == 5 && overlay.visibility == View.GONE }
        assertEquals(1, news.presenter.page)

        // A click on the first row opens NewsReaderDialog with that item's title, date and text.
        list.row(0).performClick()
        val reader = news.dialogRoot<NewsReaderDialog>()
        assertEquals("Boat trips are open", reader.text(R.id.tv_news_title))
        assertEquals("01.06.2024", reader.text(R.id.tv_news_date))
        assertEquals("Boats sail from two piers every day.", reader.text(R.id.tv_news_text))
    }

    @Test
    fun boatIsChosenOrderedAndItsPierShown() {
        // Signed in with city 1, so the main screen lists that city's groups, including "Other"
        // with its "Boat trips" tariff.
        get<ProfileRepository>().updateProfile(Profile(clientId = "101", phone = "79001234567", cityId = "1", authorized = true))
        val main = startMain().get()
        main.findViewById<RecyclerView>(R.id.rv_tariff_groups).rowWith(R.id.tv_group_name, "Other").performClick()
        // Selecting a boat tariff presses the action button, which opens the boat list.
        main.findViewById<RecyclerView>(R.id.rv_tariff).rowWith(R.id.tv_name, "Boat trips").performClick()

        val boats = main.dialogRoot<BoatFilterDialog>().findViewById<RecyclerView>(R.id.rv_boats)
        // row(1) waits until both boats are bound before their names are read.
        boats.row(1)
        assertEquals(listOf("Swift", "Pearl"), boats.texts(R.id.tv_boat_name))
        boats.row(1).performClick()
        val intent = started<BoatsOrderActivity>(main)
        // The second boat's id, 2, is passed to BoatsOrderActivity as boat_id.
        assertEquals("2", intent.getStringExtra("boat_id"))

        val order = Robolectric.buildActivity(BoatsOrderActivity::class.java, intent).setup().get()
        val button = order.findViewById<View>(R.id.btn_order_boat)
        // The wait ends when the order button is enabled; the pier text is checked after it.
        waitUntil { button.isEnabled }
        assertEquals("Pier: Station pier", order.window.decorView.text(R.id.tv_boat_pier))
        button.performClick()
        val tracking = started<TrackingActivity>(order)
        // The single stored order is the boat order: the tracking gets its id with type BOAT, and
        // the server received boat_id 2.
        val stored = server.orders.values.single()
        assertEquals("${stored.id}", tracking.getStringExtra("id"))
        assertEquals("BOAT", tracking.getStringExtra("type"))
        assertEquals("2", stored.params["boat_id"])

        // The boat tariff shows the city's piers on the map; a tap on one opens its info.
        val map = main.supportFragmentManager.findFragmentByTag("map_factory_key")!!.requireView() as MapRendererView
        // Waits until pier pins are on the map before the camera is moved over one.
        waitUntil { map.pins.isNotEmpty() }
        map.moveCamera(LatLng(55.7297, 37.601))
        val x = map.width / 2f
        // The tap lands at the map's horizontal centre and at half of its height less offsetY;
        // with the camera over these coordinates it hits the "Park pier" pin.
        val y = (map.height - map.offsetY) / 2f
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        assertEquals("Park pier", main.dialogRoot<PierInfoDialog>().text(R.id.tv_pier_name))
    }
}
