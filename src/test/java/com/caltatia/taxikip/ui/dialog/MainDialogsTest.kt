/*
 * Runs the order options of the main screen end to end. Each test writes a signed-in profile
 * through the Koin-provided repository, grants location and simulates a GPS fix, starts
 * MainTaxiActivity and selects a tariff, then opens a dialog from its row and checks the effect on
 * the presenter, the repositories, the row text or the order the stub server received. Dialogs are
 * looked up among the activity's and MainFragment's child fragments after the looper has idled,
 * and an order counts as created once TrackingActivity is started.
 */
package com.caltatia.taxikip.ui.dialog

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.AppTest
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteDialog
import com.caltatia.taxikip.ui.dialog.carfilter.CarFilterDialog
import com.caltatia.taxikip.ui.dialog.order_comment.OrderCommentDialog
import com.caltatia.taxikip.ui.dialog.passenger.SelectPassengerDialog
import com.caltatia.taxikip.ui.dialog.price_offer.PriceOfferDialog
import com.caltatia.taxikip.ui.dialog.quantity_selection.QuantitySelectionDialog
import com.caltatia.taxikip.ui.dialog.wishes.OrderWishesDialog
import com.caltatia.taxikip.ui.main.taxi.MainTaxiActivity
import com.caltatia.taxikip.ui.main.taxi.fragments.MainFragment
import com.caltatia.taxikip.ui.payment.PaymentDialog
import com.caltatia.taxikip.ui.tracking.TrackingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class MainDialogsTest : AppTest(), KoinComponent {

    /**
     * Set by open() or startMain(); the getters below read through it, so after a recreate they
     * return the new activity.
     */
    private lateinit var controller: ActivityController<MainTaxiActivity>
    private val main get() = controller.get()
    /**
     * MainFragment sits in main_container; its presenter holds the order state the tests assert
     * on.
     */
    private val fragment get() = main.supportFragmentManager.findFragmentById(R.id.main_container) as MainFragment
    private val presenter get() = fragment.presenter

    /** Signed in at a GPS fix in Moscow; the main screen with the tariff (of the named group, if given) selected. */
    private fun open(tariffId: String, group: String? = null) {
        // The profile is written before the activity starts so the main screen opens signed in
        // with city 1.
        get<ProfileRepository>().updateProfile(Profile(clientId = "101", phone = "79001234567", cityId = "1", authorized = true))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted first so the simulated fix can serve as the location when the
        // screen starts.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.7518; longitude = 37.6275; accuracy = 5f }
        )
        controller = startMain()
        // With a group named, its chip is clicked once the chip list shows it, before the wait for
        // the tariff.
        group?.let { name ->
            val groups = main.findViewById<RecyclerView>(R.id.rv_tariff_groups)
            val chip = { groups.rows().firstOrNull { it.findViewById<TextView>(R.id.tv_group_name).text == name } }
            waitUntil { chip() != null }
            chip()!!.performClick()
        }
        // Tariffs load from the network, so the wait polls until the wanted id arrives; scrolling
        // to it first makes its row view exist before the click.
        waitUntil { presenter.tariffList.any { it.tariffId == tariffId } }
        val index = presenter.tariffList.indexOfFirst { it.tariffId == tariffId }
        val tariffs = main.findViewById<RecyclerView>(R.id.rv_tariff)
        tariffs.scrollToPosition(index)
        idle()
        tariffs.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // The wait ends only when the presenter's selected tariff carries the id.
        waitUntil { presenter.tariff?.tariffId == tariffId }
    }

    /**
     * Sends only an ACTION_UP at the view's origin, which the tested rows take as a tap.
     */
    private fun tap(id: Int) = main.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))

    /** A touch at the right edge of the view, where its end icon is. */
    private fun View.tapEnd(action: Int) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, right.toFloat(), 0f, 0))

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * Idles first so a dialog shown by the last action is attached; single() fails if it is
     * missing or open twice, and both managers are searched because either may host it.
     */
    private inline fun <reified T : DialogFragment> dialog(): View {
        idle()
        return (main.supportFragmentManager.fragments + fragment.childFragmentManager.fragments)
            .filterIsInstance<T>().single().dialog!!.window!!.decorView
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Direct children only, in layout order.
     */
    private fun ViewGroup.rows() = (0 until childCount).map { getChildAt(it) }

    /** The stepper row of the dialog's ll_items whose label starts with name. */
    private fun View.row(name: String) = findViewById<ViewGroup>(R.id.ll_items).rows()
        .first { it.findViewById<TextView>(R.id.tv_name).text.startsWith(name) }

    /**
     * Polls for the next started activity, expects TrackingActivity, then returns the parameters
     * of the one order the stub server holds; single() fails on zero or several orders.
     */
    private fun createdOrderParams(): Map<String, String> {
        var tracking: String? = null
        waitUntil { tracking = startedActivity(main)?.component?.className; tracking != null }
        assertEquals(TrackingActivity::class.java.name, tracking)
        return server.orders.values.single().params
    }

    @Test
    fun commentAndStopDetails() {
        open("1")
        tap(R.id.tv_comment)
        val dialog = dialog<OrderCommentDialog>()
        dialog.findViewById<EditText>(R.id.et_order_comment).setText("Near the gate")
        dialog.findViewById<EditText>(R.id.ed_porch).setText("3")
        dialog.click(R.id.btn_confirm)
        idle()
        assertEquals("Near the gate", presenter.order.comment)
        assertEquals("3", presenter.addressList[0].porch)
        assertTrue(text(R.id.tv_comment).contains("Near the gate"))
        // Reopening shows the saved comment, so the dialog is filled from the order.
        tap(R.id.tv_comment)
        assertEquals("Near the gate", dialog<OrderCommentDialog>().findViewById<EditText>(R.id.et_order_comment).text.toString())
    }

    @Test
    fun passenger() {
        // Registers the Contacts provider below under the contacts authority so the picker's
        // result can be read back.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        open("1")
        tap(R.id.tv_order_for_friend)
        val dialog = dialog<SelectPassengerDialog>()
        // A down touch on the phone field's end icon launches the contact picker for a result.
        dialog.findViewById<EditText>(R.id.et_phone).tapEnd(MotionEvent.ACTION_DOWN)
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        // The result points at phone row 1; the provider returns its one row whatever is queried,
        // and the dialog fills the name from it.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")))
        assertEquals("Vera", dialog.findViewById<EditText>(R.id.et_name).text.toString())
        dialog.click(R.id.btn_select_passanger)
        idle()
        assertEquals("Vera" to "79005557788", presenter.order.passenger?.let { it.name to it.phone })

        // The row's end icon clears the passenger, also after leaving the screen and coming back.
        main.findViewById<View>(R.id.tv_order_for_friend).tapEnd(MotionEvent.ACTION_UP)
        controller.pause().stop()
        controller.restart().start().resume()
        idle()
        assertNull(presenter.order.passenger)
    }

    /** The phone's contacts as the picker's answer reads them: one, Vera. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME)).apply { addRow(arrayOf("79005557788", "Vera")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun preOrderTime() {
        open("1")
        tap(R.id.tv_preorder)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(presenter.order.orderTime.isNotEmpty())
    }

    @Test
    fun wishes() {
        open("1")
        tap(R.id.tv_wishes)
        val dialog = dialog<OrderWishesDialog>()
        dialog.row("Child seat").click(R.id.btn_plus)
        dialog.row("Luggage").click(R.id.btn_plus)
        dialog.row("Skis").click(R.id.btn_plus)
        dialog.click(R.id.btn_confirm)
        idle()
        // The chosen options are stored per tariff id in TenantRepository and come back in the
        // order they were added.
        val chosen = get<TenantRepository>().getSelectedTariffOptionList("1").map { it.name }
        assertEquals(listOf("Child seat", "Luggage", "Skis"), chosen)
        assertTrue(text(R.id.tv_wishes).contains("Child seat"))
    }

    @Test
    fun carFilter() {
        open("1")
        tap(R.id.tv_car_filter)
        val dialog = dialog<CarFilterDialog>()
        // The items are bare CheckBoxes, so checking one directly marks its model.
        dialog.findViewById<ViewGroup>(R.id.ll_items).rows().map { it as CheckBox }.first { it.text == "Kia Rio" }.isChecked = true
        dialog.click(R.id.btn_confirm)
        idle()
        // The checked model is stored for tariff 1 by its model id.
        assertEquals(listOf("1"), get<TenantRepository>().getCheckedCarModelList("1").map { it.modelId })
        assertTrue(text(R.id.tv_car_filter).contains("Kia Rio"))
    }

    @Test
    fun offeredPrice() {
        open("4")
        // Waits until the pickup row shows the address the stub server gives for the GPS fix.
        waitUntil { text(R.id.tv_search_address).startsWith("Old courtyard") }
        main.findViewById<View>(R.id.tv_add_address).performClick()
        val search = dialog<AutocompleteDialog>()
        search.findViewById<EditText>(R.id.ed_street).setText("Tverskaya")
        val results = search.findViewById<RecyclerView>(R.id.rv_addresses)
        // A result may render in either the two-line or the single-line label, so both are
        // searched.
        val postOffice = { results.rows().firstOrNull { row -> listOf(R.id.tv_label, R.id.tv_label_big).any { row.findViewById<TextView>(it).text.startsWith("Post office") } } }
        waitUntil { postOffice() != null }
        postOffice()!!.performClick()
        // Adding the second stop brings a price estimate, which is read here rather than fixed in
        // the test.
        waitUntil { presenter.addressList.size == 2 && presenter.tariff?.predvPrice != null }
        val estimate = presenter.tariff!!.predvPrice!!.toDouble().toInt()
        main.findViewById<View>(R.id.action_button).performClick()
        val dialog = dialog<PriceOfferDialog>()
        dialog.click(R.id.btn_plus)
        dialog.click(R.id.btn_confirm)
        val params = createdOrderParams()
        // One plus step of 10 over the truncated estimate is sent as price, and the order type
        // becomes TAXI_OFFERED.
        assertEquals("${estimate + 10}", params["price"])
        assertEquals("TAXI_OFFERED", params["order_type"])
    }

    @Test
    fun priceOffer_staysWithinStepAndReduction() {
        controller = startMain()
        var offered = ""
        // With a step of 10 and a reduction of at most 25, as the clicks below show, the start
        // value 300.4 is shown as 300.
        PriceOfferDialog(10, 25, "300.4", object : PriceOfferDialog.OnPriceOfferedListener {
            override fun onPriceOffered(offeredPrice: String) { offered = offeredPrice }
        }).show(main.supportFragmentManager, null)
        val dialog = dialog<PriceOfferDialog>()
        val value = dialog.findViewById<TextView>(R.id.tv_value)
        assertEquals("300", value.text)
        repeat(2) { dialog.click(R.id.btn_minus) }
        assertEquals("280", value.text)
        dialog.click(R.id.btn_minus)
        // The third minus stops at 300 - 25 = 275 rather than 270, and the minus button is then
        // disabled.
        assertEquals("275", value.text)
        assertFalse(dialog.findViewById<View>(R.id.btn_minus).isEnabled)
        dialog.click(R.id.btn_plus)
        dialog.click(R.id.btn_confirm)
        // Plus from 275 adds a full step to 285, and the offered string has no decimals.
        assertEquals("285", offered)
    }

    @Test
    fun quantity() {
        // Tariff 5 of the Other group asks for a quantity when the action button is pressed.
        open("5", "Other")
        main.findViewById<View>(R.id.action_button).performClick()
        val dialog = dialog<QuantitySelectionDialog>()
        dialog.click(R.id.btn_plus)
        // One plus raises the quantity from 1 to 2, which is sent as quantity, and the total shown
        // is 1000.
        assertEquals("Total: 1000", dialog.findViewById<TextView>(R.id.tv_text).text)
        dialog.click(R.id.btn_confirm)
        assertEquals("2", createdOrderParams()["quantity"])
    }

    @Test
    fun tariffLink() {
        open("6", "Other")
        main.findViewById<View>(R.id.action_button).performClick()
        // Tariff 6 opens a WebView dialog loading the tariff's link.
        val dialog = dialog<OpenTariffLinkDialog>()
        val web = dialog.findViewById<WebView>(R.id.web_view)
        assertEquals("https://example.org/tow-truck", shadowOf(web).lastLoadedUrl)

        // Recreated by the system, it loads the link again; back with no page history closes it.
        controller.recreate()
        val recreated = dialog<OpenTariffLinkDialog>()
        assertEquals("https://example.org/tow-truck", shadowOf(recreated.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        recreated.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        recreated.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(main.supportFragmentManager.fragments.none { it is OpenTariffLinkDialog })
    }

    @Test
    fun paymentType() {
        open("1")
        main.findViewById<View>(R.id.tv_payment_type).performClick()
        val rows = dialog<PaymentDialog>().findViewById<ViewGroup>(R.id.ll_items).rows()
        // Bank card is shown disabled here; choosing the company account stores CORP_BALANCE as
        // the profile's payment type.
        assertFalse(rows.first { (it as TextView).text == "Bank card" }.isEnabled)
        rows.first { (it as TextView).text == "Company account" }.performClick()
        idle()
        assertEquals("CORP_BALANCE", get<ProfileRepository>().profile.paymentType)
    }
}
