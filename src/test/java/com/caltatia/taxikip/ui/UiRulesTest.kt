/*
 * Checks display and editing rules of the address selection dialog, the tariff and autocomplete
 * adapters and the confirmation dialog under Robolectric. Each component runs on a plain
 * AppCompatActivity built on first use; RecyclerViews are measured and laid out by hand at a fixed
 * size so their rows get bound, and assertions read text and visibility straight from the row
 * views.
 */
package com.caltatia.taxikip.ui

import android.os.SystemClock
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.AppTest
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.ui.dialog.address_selection.AddressSelectionDialog
import com.caltatia.taxikip.ui.dialog.autocomplete.list.AutocompleteAddressAdapter
import com.caltatia.taxikip.ui.dialog.confirmation.ConfirmationDialog
import com.caltatia.taxikip.ui.main.taxi.list.TariffAdapter
import com.caltatia.taxikip.util.show
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Rules of the first commit's adapters and dialogs that the jobs rest on. */
class UiRulesTest : AppTest() {

    /**
     * Lazy so the activity is built inside the test body, after AppTest's setup has run.
     */
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }

    private fun RecyclerView.rows(): List<View> {
        // Exact 1080 by 5000 specs give the list a size without a window, so layout binds the rows
        // that fit, returned top to bottom.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun <A : RecyclerView.Adapter<*>> laidOut(adapter: A) =
        RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Stops as the step screen hands them over (pickup left out, edit mode). */
    @Test
    fun addressSelectionMovesDeletesAndSavesStops() {
        val (a, b) = listOf("A", "B").map { Address(label = it) }
        val fake = Address(type = "FAKE", label = "F")
        var saved: List<Address>? = null
        val dialog = AddressSelectionDialog(mutableListOf(a, b, fake), LatLng(55.75, 37.62), true,
            object : AddressSelectionDialog.OnAddressUpdatedListener {
                override fun onMapSelected(index: Int) {}
                override fun onAddressesUpdated(addressList: List<Address>) { saved = addressList }
            })
        dialog.show(activity.supportFragmentManager)
        idle()
        val rv = dialog.root.findViewById<RecyclerView>(R.id.rv_addresses)
        val adapter = dialog.adapter!!
        var rows = rv.rows()
        assertTrue(dialog.root.shown(R.id.button_container))
        // Positions count from 1; every row, the FAKE one included, has a delete icon, but only
        // real stops get the move handle.
        assertEquals(listOf("1", "2", "3"), rows.map { it.text(R.id.tv_position) })
        assertTrue(rows.all { it.shown(R.id.iv_delete) })
        assertEquals(listOf(true, true, false), rows.map { it.shown(R.id.iv_move) })

        // The FAKE point neither moves nor is moved over; its handle starts no drag.
        assertTrue(adapter.isAllowChangeBetweenPositions(0, 0, 1))
        assertFalse(adapter.isAllowChangeBetweenPositions(0, 1, 2))
        assertFalse(adapter.isAllowChangeBetweenPositions(0, 2, 0))
        val behavior = (dialog.dialog as BottomSheetDialog).behavior
        fun press(row: View) = row.findViewById<View>(R.id.iv_move)
            .dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Pressing the FAKE handle leaves the sheet draggable; pressing a real handle turns sheet
        // dragging off so the list can take the drag.
        press(rows[2])
        assertTrue(behavior.isDraggable)
        press(rows[0])
        assertFalse(behavior.isDraggable)
        // Moving 0 to 1 and dropping swaps the first two stops and gives dragging back to the
        // sheet.
        adapter.onItemMove(0, 1)
        adapter.onItemDropped()
        assertTrue(behavior.isDraggable)
        assertEquals(listOf(b, a, fake), dialog.addressList)
        rows = rv.rows()
        // After rebinding, labels follow the new order and positions are renumbered.
        assertEquals(listOf("B1", "A2", "F3"), rows.map { it.text(R.id.tv_label) + it.text(R.id.tv_position) })

        // Deleting down to one stop hides the handle; a dismiss never removes the last row.
        rows[1].findViewById<View>(R.id.iv_delete).performClick()
        // Rows are laid out again because the first delete shifted them; index 1 is now the FAKE
        // stop.
        rv.rows()[1].findViewById<View>(R.id.iv_delete).performClick()
        rows = rv.rows()
        assertEquals(listOf(b), dialog.addressList)
        assertFalse(rows.single().shown(R.id.iv_move))
        // onItemDismiss on the sole row is ignored, so one item remains.
        adapter.onItemDismiss(0)
        assertEquals(1, adapter.itemCount)

        // Deleting the last stop saves the empty list and closes.
        rows.single().findViewById<View>(R.id.iv_delete).performClick()
        idle()
        // The listener receives the empty list and, after idling, the dialog fragment is gone.
        assertEquals(emptyList<Address>(), saved)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    /** Price texts of the tariff row. */
    @Test
    fun tariffPriceTexts() {
        // Beyond the fake one: 1 has no price, 2 and 3 share a 250 estimate but differ in isFix, 4
        // and 5 cost 300 before discount with 5 selected, and 6 is a shop tariff.
        val tariffs = listOf(
            Tariff.createFakeInstance(),
            Tariff("1", "No price yet"),
            Tariff("2", "Estimated", predvPrice = "250", summaryCostNoDiscount = "250"),
            Tariff("3", "Fixed", isFix = true, predvPrice = "250", summaryCostNoDiscount = "250"),
            Tariff("4", "Discount", predvPrice = "250", summaryCostNoDiscount = "300"),
            Tariff("5", "Selected", predvPrice = "250", summaryCostNoDiscount = "300", isSelected = true),
            Tariff("6", "Shop", Tariff.TARIFF_TYPE_SHOP, predvPrice = "250", summaryCostNoDiscount = "250")
        )
        // The listener reads this at each bind, so changing it and notifying switches the wording.
        var points = 2
        val adapter = TariffAdapter(activity, tariffs.toMutableList(), object : TariffAdapter.TariffSelectedListener {
            override fun addressList() = List(points) { Address() }
            override fun onTariffSelected(tariff: Tariff) {}
        }).apply { currency = "RUB" }
        val rv = laidOut(adapter)
        var rows = rv.rows()
        // A tilde marks an estimate and a fixed price drops it; the pre-discount price shows only
        // on the selected row, where the currency is joined to each amount.
        assertEquals(listOf("", "", "~250 RUB", "250 RUB", "250 RUB", "~250RUB 300RUB"), rows.take(6).map { it.text(R.id.tv_cost) })
        // The spinner stands for a missing price, not on the fake placeholder; hidden-price types lose the slot.
        assertEquals(listOf(false, true, false), rows.take(3).map { it.shown(R.id.progress) })
        assertFalse(rows[6].shown(R.id.cost_container))
        // That text is a Spanned whose one StrikethroughSpan covers exactly the old price.
        val selected = rows[5].findViewById<TextView>(R.id.tv_cost).text as Spanned
        val old = selected.getSpans(0, selected.length, StrikethroughSpan::class.java).single()
        assertEquals("300RUB", selected.subSequence(selected.getSpanStart(old), selected.getSpanEnd(old)).toString())

        // With only the pickup the price reads "from ...".
        points = 1
        adapter.notifyDataSetChanged()
        rows = rv.rows()
        // With one point both the estimate and the fixed price read "from", and the tilde no
        // longer appears.
        assertEquals(listOf("from 250 RUB", "from 250 RUB"), rows.slice(2..3).map { it.text(R.id.tv_cost) })
    }

    /** Icons, texts and layouts of the search rows. */
    @Test
    fun autocompleteRows() {
        fun address(useType: String, label: String = "", kind: String = "", city: String = "Moscow", comment: String = "") =
            Address(type = useType, label = label).apply { type = kind; this.city = city; this.comment = comment }
        val adapter = AutocompleteAddressAdapter()
        adapter.setItems(listOf(
            address("SAVED", "Tverskaya 1", "home", comment = "Mom"),
            address("SAVED", "Ilyinka 4", "work"),
            address("SAVED", "Arbat 2"),
            address("CURRENT", "Nikolskaya 3"),
            address("SELECT_ON_THE_MAP"),
            address("", "Pokrovka 5", city = ""),
            address("SAVED", "Tverskaya 1", "home", city = "", comment = "Mom")
        ))
        val rows = laidOut(adapter).rows()
        // Saved addresses take their icon from the kind, an unknown kind getting the generic one;
        // CURRENT and SELECT_ON_THE_MAP share the map icon, and a row with no use type gets the
        // clock.
        val icons = listOf(R.drawable.address_home, R.drawable.address_work, R.drawable.address_other,
            R.drawable.address_on_map, R.drawable.address_on_map, R.drawable.clock, R.drawable.address_home)
        assertEquals(icons, rows.map { shadowOf(it.findViewById<ImageView>(R.id.iv_start).drawable).createdFromResId })
        // Two lines (label over city) for real addresses with a city; one big line otherwise.
        assertEquals(listOf(true, true, true, false, false, false, false), rows.map { it.shown(R.id.tv_label) && it.shown(R.id.tv_street) })
        // In two-line rows a set comment replaces the label on top, and the city goes below.
        assertEquals(listOf("Mom/Moscow", "Ilyinka 4/Moscow", "Arbat 2/Moscow"), rows.take(3).map { it.text(R.id.tv_label) + "/" + it.text(R.id.tv_street) })
        // The last saved row has no city, so it drops to one line showing its comment.
        assertEquals(listOf("Current location", "Select on the map", "Pokrovka 5", "Mom"), rows.drop(3).map { it.text(R.id.tv_label_big) })
        assertTrue(rows.drop(3).all { it.shown(R.id.tv_label_big) })
    }

    /** Without text the dialog is a progress indicator; showProgress swaps it for the controls. */
    @Test
    fun confirmationProgressState() {
        // A null text puts the dialog in its progress-only state; the empty object compiles only
        // because every listener method has a default body.
        val dialog = ConfirmationDialog(null, object : ConfirmationDialog.ConfirmActionListener {})
        dialog.show(activity.supportFragmentManager)
        idle()
        val ids = listOf(R.id.progress, R.id.title, R.id.ll_controls)
        // Progress and the title with controls swap places on each call, and showProgress(true)
        // restores the first state.
        assertEquals(listOf(true, false, false), ids.map { dialog.root.shown(it) })
        dialog.showProgress(false)
        assertEquals(listOf(false, true, true), ids.map { dialog.root.shown(it) })
        dialog.showProgress(true)
        assertEquals(listOf(true, false, false), ids.map { dialog.root.shown(it) })
    }
}
