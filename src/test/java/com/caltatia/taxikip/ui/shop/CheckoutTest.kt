/*
 * Drives the shop ordering flow under Robolectric and checks both the rendered screens and what
 * the stub server recorded. Each test signs a client in through ProfileRepository, seeds a cart
 * for tariff 7 in ShopRepository, then clicks from the main screen into the shop, checkout,
 * provider or delivery-zones screens. openCheckout builds on openShop, and both rely on started.
 * Robolectric records an activity start without running it, so started polls startedActivity for
 * the wanted class and the intent is handed to Robolectric.buildActivity. The dialog, row and
 * click helpers call idle first, so pending work runs before any view is read.
 */
package com.caltatia.taxikip.ui.shop

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.AppTest
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.dialog.address_shop_selection.AddressShopSelectionDialog
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteDialog
import com.caltatia.taxikip.ui.dialog.bonus_selection.BonusSelectionDialog
import com.caltatia.taxikip.ui.dialog.date_interval_selection.IntervalSelectionDialog
import com.caltatia.taxikip.ui.dialog.passenger.SelectPassengerDialog
import com.caltatia.taxikip.ui.dialog.provider_addresses_polygon.ProviderPolygonInfoDialog
import com.caltatia.taxikip.ui.main.provider.MainProviderActivity
import com.caltatia.taxikip.ui.main.taxi.fragments.MainFragment
import com.caltatia.taxikip.ui.payment.PaymentDialog
import com.caltatia.taxikip.ui.shop.checkout.ShopCheckoutActivity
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
import stubs.map.MapRendererView

class CheckoutTest : AppTest(), KoinComponent {

    /** Client 101 signed in with a cart of the "Food" tariff (7, provider 1); main screen → the tariff → its shop. */
    private fun openShop(payment: String = "CASH", vararg cart: Pair<String, Int>): ShopRootActivity {
        // The profile is stored before startMain, so the main screen opens already signed in and
        // with the requested payment type.
        get<ProfileRepository>().updateProfile(
            Profile(clientId = "101", phone = "79001234567", cityId = "1", authorized = true, paymentType = payment))
        // Maps a product id to its name and price. getValue throws for any other id, so cart pairs
        // can only use "1" or "2"; for example "1" to 2 becomes two Margherita items at 450.
        val names = mapOf("1" to ("Margherita" to "450"), "2" to ("Pepperoni" to "520"))
        // The cart is keyed by "7", the same tariff id the main screen selects below. The order
        // test later expects this list to be empty.
        get<ShopRepository>().setCartList("7", cart.map { (id, count) ->
            CartItem(id, id, names.getValue(id).first, "30 cm", emptyList(), count, names.getValue(id).second, "1")
        })
        val main = startMain().get()
        val mainFragment = main.supportFragmentManager.findFragmentById(R.id.main_container) as MainFragment
        val groups = main.findViewById<RecyclerView>(R.id.rv_tariff_groups)
        // The second group is clicked next, so the group list must first be laid out with its
        // three rows.
        waitUntil { groups.childCount == 3 }
        groups.getChildAt(1).performClick() // "Delivery"
        // The tariff list fills in only after the group click, so the test waits for tariff 7
        // before looking up its index.
        waitUntil { mainFragment.presenter.tariffList.any { it.tariffId == "7" } }
        val index = mainFragment.presenter.tariffList.indexOfFirst { it.tariffId == "7" }
        row(main.findViewById(R.id.rv_tariff), index).performClick()
        // What the action button opens depends on the selected tariff, so it is pressed only once
        // the presenter holds tariff 7.
        waitUntil { mainFragment.presenter.tariff?.tariffId == "7" }
        main.findViewById<View>(R.id.action_button).performClick()
        // The shop counts as ready once its delivery-zones menu item is visible; the zones test
        // clicks that item.
        return Robolectric.buildActivity(ShopRootActivity::class.java, started(main, ShopRootActivity::class.java)).setup().get()
            .also { shop -> waitUntil { shop.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_delivery_zones).isVisible } }
    }

    /** The shop's checkout button → the checkout the app starts, priced. */
    private fun openCheckout(payment: String = "CASH", vararg cart: Pair<String, Int> = arrayOf("1" to 2)): ShopCheckoutActivity {
        val shop = openShop(payment, *cart)
        shop.findViewById<View>(R.id.btn_checkout).performClick()
        // The checkout counts as ready once the total is filled in, because the bonus test parses
        // that text.
        return Robolectric.buildActivity(ShopCheckoutActivity::class.java, started(shop, ShopCheckoutActivity::class.java)).setup().get()
            .also { checkout -> waitUntil { checkout.text(R.id.tv_total).isNotEmpty() } }
    }

    /**
     * The intent is reassigned on every poll, so an earlier start of another activity is skipped
     * until one of the given class appears. The !! relies on waitUntil returning only after the
     * condition held.
     */
    private fun started(activity: Activity, type: Class<*>): Intent {
        var intent: Intent? = null
        waitUntil { intent = startedActivity(activity); intent?.component?.className == type.name }
        return intent!!
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Looks up the id only inside this view's subtree, such as a dialog's decor view or a list
     * row.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    /**
     * Walks the tree depth-first, each parent before its children and including the view itself.
     * snackbar depends on this order when it takes the last match.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.children()?.flatMap { it.all() } ?: listOf())

    /** The text of the snackbar shown last. */
    private fun Activity.snackbar() = (window.decorView.all().lastOrNull { it.id == R.id.snackbar_text } as? TextView)?.text?.toString()

    /**
     * Finds the one attached DialogFragment of type T; single() throws if there are none or
     * several. It returns the window's decor view, so ids inside the dialog can be found.
     */
    private inline fun <reified T : DialogFragment> AppCompatActivity.dialog(): View {
        idle()
        return supportFragmentManager.fragments.filterIsInstance<T>().single().dialog!!.window!!.decorView
    }

    /** The row at the position, scrolled into view. */
    private fun row(list: RecyclerView, position: Int): View {
        // A RecyclerView binds only rows near the viewport, so the test scrolls and lets layout
        // run first. The !! fails if the position is still not bound.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Searches the text, which matches one known address, in the autocomplete and takes it. */
    private fun pickAddress(activity: AppCompatActivity, text: String) {
        // The autocomplete dialog must already be open; each caller clicks the address field
        // first.
        val search = activity.dialog<AutocompleteDialog>()
        search.findViewById<EditText>(R.id.ed_street).setText(text)
        val results = search.findViewById<RecyclerView>(R.id.rv_addresses)
        waitUntil { results.childCount == 1 } // the match in place of the saved and recent addresses
        // idle lets the chosen address reach the screen before the caller reads it.
        results.getChildAt(0).performClick()
        idle()
    }

    /** Opens the time dialog, turns the date to tomorrow and saves its first interval; gives the intervals. */
    private fun pickInterval(checkout: ShopCheckoutActivity): List<String> {
        // Returns every displayed interval of the date it picks and leaves the first interval
        // saved on the checkout.
        click(checkout, R.id.tv_time)
        val dialog = checkout.dialog<IntervalSelectionDialog>()
        val dates = dialog.findViewById<NumberPicker>(R.id.interval_date)
        assertEquals(listOf("Today", "Tomorrow"), dates.displayedValues.toList())
        // Setting a NumberPicker value from code does not call its change listener. The next line
        // calls the listener through the shadow with old value 0 and new value 1.
        dates.value = 1
        shadowOf(dates).onValueChangeListener.onValueChange(dates, 0, 1)
        val intervals = dialog.findViewById<NumberPicker>(R.id.interval_value)
        // The interval picker is filled only after the new date's intervals arrive, so the test
        // waits for it to be visible and start with the first slot.
        waitUntil { intervals.visibility == View.VISIBLE && intervals.displayedValues?.firstOrNull() == "10:00-12:00" }
        // The values are copied before saving, because the picker is not read again after the save
        // click.
        val values = intervals.displayedValues.toList()
        dialog.findViewById<View>(R.id.cv_save).performClick()
        idle()
        return values
    }

    @Test
    fun orderWithTheCartIsPlacedAndTracked() {
        // Uses the defaults: a CASH profile and two units of product 1.
        val checkout = openCheckout()
        click(checkout, R.id.tv_address)
        pickAddress(checkout, "Ilyinka")
        assertEquals("Ilyinka street, 3", checkout.text(R.id.tv_address))
        checkout.findViewById<EditText>(R.id.et_apt).setText("12")
        checkout.findViewById<EditText>(R.id.et_comment).setText("Ring twice")
        click(checkout, R.id.ll_passenger)
        val passenger = checkout.dialog<SelectPassengerDialog>()
        passenger.findViewById<EditText>(R.id.et_name).setText("Oleg")
        passenger.findViewById<EditText>(R.id.et_phone).setText("79005554433")
        passenger.findViewById<View>(R.id.btn_select_passanger).performClick()
        idle()
        // Choosing a passenger in the dialog has to switch the passenger toggle on.
        assertTrue(checkout.findViewById<SwitchCompat>(R.id.sw_passenger).isChecked)
        pickInterval(checkout)
        click(checkout, R.id.action_button)

        // The order button has to start tracking; the intent carries the order type and the
        // server's order id.
        val tracking = started(checkout, TrackingActivity::class.java)
        // single() also checks that placing the order created exactly one order on the server.
        val order = server.orders.values.single()
        assertEquals("SHOP", tracking.getStringExtra("type"))
        assertEquals("${order.id}", tracking.getStringExtra("id"))
        // Checks the raw JSON text, so field order and spacing must match. The quantity 2 comes
        // from openCheckout's default cart.
        assertTrue(order.params.getValue("cart").contains("\"product_id\":\"1\",\"type_id\":\"1\",\"quantity\":2"))
        // Compares the two parameters as a pair, so one assertion covers both.
        assertEquals("delivery" to "1", order.params["delivery_type"] to order.params["provider_address_id"])
        assertTrue(order.params.getValue("interval_id").isNotEmpty())
        assertTrue(order.params.getValue("address").contains("\"apt\":\"12\""))
        assertEquals("Ring twice" to "Oleg", order.params["comment"] to order.params["passenger_name"])
        // Placing the order has to empty the cart stored for tariff 7.
        assertTrue(get<ShopRepository>().getCartList("7").isEmpty())
        // The tracking screen built from the same intent has to show the chosen address.
        val screen = Robolectric.buildActivity(TrackingActivity::class.java, tracking).setup().get()
        waitUntil { screen.text(R.id.tv_addresses) == "Ilyinka street, 3" }
    }

    @Test
    fun intervalsOfTheChosenDateComeFromTheServer() {
        val checkout = openCheckout()
        val intervals = pickInterval(checkout)
        // The six two-hour slots are the server's intervals for the chosen date.
        assertEquals(listOf("10:00-12:00", "12:00-14:00", "14:00-16:00", "16:00-18:00", "18:00-20:00", "20:00-22:00"), intervals)
        // The time field ends with the first slot, which pickInterval saved.
        assertTrue(checkout.text(R.id.tv_time).endsWith(", 10:00-12:00"))
    }

    @Test
    fun bonusesWithinTheTariffsLimitLowerThePrice() {
        val checkout = openCheckout(cart = arrayOf("1" to 3)) // 1350; the tariff lets bonuses pay 30 %
        // Reads the number after ": ", so "Total: 1350" gives 1350. toInt throws if the rest is
        // not a plain integer.
        val total = checkout.text(R.id.tv_total).substringAfter(": ").toInt()
        click(checkout, R.id.tv_bonus)
        val dialog = checkout.dialog<BonusSelectionDialog>()
        waitUntil { dialog.text(R.id.tv_text) == "Your bonuses: 250" }
        // Presses plus enough times to reach the cap. The next assertion shows the cap is the
        // balance of 250, not the tariff limit.
        repeat(30) { dialog.findViewById<View>(R.id.btn_plus).performClick() }
        assertEquals("250", dialog.text(R.id.tv_value)) // the balance is below the 405 allowed
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        // With the 1350 cart, the total has to drop to 1100.
        waitUntil { checkout.text(R.id.tv_total) == "Total: ${total - 250}" }
        assertEquals("Paid with bonuses: 250", checkout.text(R.id.tv_bonus))
    }

    @Test
    fun pickupShopShortOfProductsTrimsTheCartAndShowsItsStock() {
        // The cart holds one Margherita and four Pepperoni.
        val shop = openShop("CASH", "1" to 1, "2" to 4)
        shadowOf(shop).clickMenuItem(R.id.action_provider_addresses)
        val provider = Robolectric.buildActivity(MainProviderActivity::class.java, started(shop, MainProviderActivity::class.java)).setup().get()
        waitUntil { provider.presenter.provider != null }
        click(provider, R.id.tv_address)
        val rows = provider.dialog<AddressShopSelectionDialog>().findViewById<RecyclerView>(R.id.rv_addresses)
        // Only the second pickup point is flagged as short of the cart's products.
        assertEquals(listOf("Daily 10:00-22:00", "Daily 09:00-21:00 · not all of your products are in stock"),
            rows.children().map { it.text(R.id.tv_period) })
        rows.getChildAt(1).performClick()
        waitUntil { (provider.findViewById<ViewGroup>(R.id.ll_stock).getChildAt(0) as? TextView)?.text == "Margherita: out of stock" }
        assertEquals("Pickup: Pizza Corner on Ostozhenka, Ostozhenka street, 5", provider.text(R.id.tv_address))
        // Picking that point trims the cart to its stock. Margherita is out of stock and dropped,
        // and Pepperoni goes from 4 to the 3 left.
        assertEquals(listOf("Pepperoni" to 3), get<ShopRepository>().getCartList("7").map { it.productName to it.quantity })
        assertEquals(listOf("Margherita: out of stock", "Pepperoni: 3 left", "Four cheeses: in stock"),
            provider.findViewById<ViewGroup>(R.id.ll_stock).children().take(3).map { (it as TextView).text.toString() })

        // Switches the same screen back to delivery through the same dialog; the stock list then
        // shows the delivery stock, 5 Pepperoni.
        click(provider, R.id.tv_address)
        provider.dialog<AddressShopSelectionDialog>().findViewById<View>(R.id.tv_delivery).performClick()
        pickAddress(provider, "Ilyinka")
        waitUntil { provider.text(R.id.tv_address) == "Delivery: Ilyinka street, 3" }
        waitUntil { (provider.findViewById<ViewGroup>(R.id.ll_stock).getChildAt(1) as TextView).text == "Pepperoni: 5 left" }
    }

    @Test
    fun deliveryZonesTellWhetherThePointIsServed() {
        val shop = openShop()
        shadowOf(shop).clickMenuItem(R.id.action_delivery_zones)
        val dialog = shop.dialog<ProviderPolygonInfoDialog>()
        val rows = dialog.findViewById<RecyclerView>(R.id.rv_addresses)
        // The test waits for both zone rows and the marker's address, which arrive separately.
        waitUntil { rows.adapter?.itemCount == 2 && dialog.text(R.id.tv_marker).isNotEmpty() }
        // row() is used for each position because the second row may not be bound yet.
        assertEquals(listOf("Daily 10:00-22:00", "Daily 09:00-21:00"), (0..1).map { row(rows, it).text(R.id.tv_period) })
        assertEquals("Delivery here" to "Nikolskaya street", dialog.text(R.id.tv_marker_state) to dialog.text(R.id.tv_marker))

        // Moves the map to a point outside the zones; the marker's address and its delivery state
        // have to update.
        dialog.findViewById<MapRendererView>(R.id.map).moveCamera(LatLng(55.708, 37.586))
        waitUntil { dialog.text(R.id.tv_marker) == "Business centre, Leninsky avenue, 30" }
        assertEquals("No delivery here", dialog.text(R.id.tv_marker_state))

        // Clicking a zone row moves the map to that zone's point, where delivery is offered again.
        row(rows, 1).performClick()
        waitUntil { dialog.text(R.id.tv_marker_state) == "Delivery here" }
        assertEquals(LatLng(55.742, 37.6), dialog.findViewById<MapRendererView>(R.id.map).target)
    }

    @Test
    fun checkoutChecksAddressThenTimeThenPayment() {
        // Even with a CARD profile, the checkout reports a missing payment type below, after the
        // address and time checks pass.
        val checkout = openCheckout("CARD")
        // With no address chosen, the address check fails first.
        click(checkout, R.id.action_button)
        assertEquals("Choose another address", checkout.snackbar())

        click(checkout, R.id.tv_address)
        pickAddress(checkout, "Leninsky") // outside every delivery zone
        click(checkout, R.id.action_button)
        assertEquals("Choose another address", checkout.snackbar())

        click(checkout, R.id.tv_address)
        pickAddress(checkout, "Ilyinka")
        // A served address moves the failure on to the missing time.
        click(checkout, R.id.action_button)
        assertEquals("Choose another time", checkout.snackbar())

        pickInterval(checkout)
        click(checkout, R.id.action_button)
        assertEquals("Choose a payment type", checkout.snackbar())
        // No order reaches the server while any check fails.
        assertTrue(server.orders.isEmpty())

        click(checkout, R.id.tv_payment)
        checkout.dialog<PaymentDialog>().findViewById<ViewGroup>(R.id.ll_items).getChildAt(0).performClick() // cash
        idle()
        click(checkout, R.id.action_button)
        started(checkout, TrackingActivity::class.java)
        assertEquals("CASH", server.orders.values.single().params["payment_type"])
    }

    @Test
    fun cardBindingOnCreationIsNotConfirmedByBilling() {
        // With this payment type, placing the order waits for prepayment, which the server leaves
        // unconfirmed.
        val checkout = openCheckout("TEMP_CARD_BINDING_ON_CREATION")
        click(checkout, R.id.tv_address)
        pickAddress(checkout, "Ilyinka")
        pickInterval(checkout)
        click(checkout, R.id.action_button)
        waitUntil { checkout.snackbar() == "The payment is not confirmed" }
        // The server marks the order as waiting for prepayment.
        assertEquals(1, server.orders.values.single().waitingPrepayment)
        assertFalse(checkout.isFinishing) // no tracking
    }
}
