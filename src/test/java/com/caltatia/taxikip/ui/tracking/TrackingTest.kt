/*
 * Tests the tracking screen of a single taxi order against the stub server. activeOrder switches
 * off the server's autoAdvance, stores the profile, creates a two-point order through the app's
 * ApiClient and sets the requested status. openTracking then starts the main screen, checks it
 * forwards to TrackingActivity with the order's id and number, and builds that activity from the
 * intent. Tests either move the order with server.setStatus and wait for the screen to follow, or
 * act on the screen and check the StoredOrder fields the server recorded.
 */
package com.caltatia.taxikip.ui.tracking

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.AppTest
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.network.ApiClient
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.dialog.chat.ChatDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

class TrackingTest : AppTest(), KoinComponent {

    /** Client 101 signed in as the app stores it, with one taxi order on the server in [status]. */
    private fun activeOrder(status: String, payment: String = "CASH"): StubServer.StoredOrder {
        // Switched off before the order exists, so the status only changes when a test calls
        // setStatus.
        server.autoAdvance = false
        val profile = Profile(clientId = "101", phone = "79001234567", cityId = "1", authorized = true, paymentType = payment)
        get<ProfileRepository>().updateProfile(profile)
        val address = """[{"city_id":"1","street":"Ilyinka street","house":"3","lat":"55.7539","lon":"37.6245"},""" +
            """{"city_id":"1","street":"Nikolskaya street","house":"4","lat":"55.7553","lon":"37.6223"}]"""
        // blockingGet waits for the create call to finish. The single() below then depends on this
        // being the only order on the server.
        get<ApiClient>().service.createOrder(mapOf(
            "city_id" to "1", "client_id" to "101", "phone" to profile.phone, "tariff_id" to "1",
            "order_type" to "TAXI", "payment_type" to payment, "address" to address
        )).blockingGet()
        // The status is set on the server's own record, and the same record is returned, so tests
        // can read fields the screen later changes.
        return server.orders.values.single().also { server.setStatus(it, status) }
    }

    /** Starts the app, which opens the tracking of the one active order. */
    private fun openTracking(order: StubServer.StoredOrder): TrackingActivity {
        val main = startMain().get()
        var intent: Intent? = null
        waitUntil { intent = startedActivity(main); intent?.component?.className == TrackingActivity::class.java.name }
        // The forwarding intent must carry the server's id and number for the order.
        assertEquals("${order.id}", intent!!.getStringExtra("id"))
        assertEquals(order.number, intent!!.getStringExtra("number"))
        return Robolectric.buildActivity(TrackingActivity::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.isVisible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Presses reject and then the positive button of the confirmation. The cast fails if the
     * latest dialog is not an AlertDialog.
     */
    private fun reject(tracking: TrackingActivity) {
        tracking.findViewById<View>(R.id.btn_reject).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aFailedOrderRequestEndsTheLoading() {
        // No order is created in this test, so the request for this id fails.
        val intent = Intent(app, TrackingActivity::class.java).putExtra("id", "999").putExtra("number", "999")
        val tracking = Robolectric.buildActivity(TrackingActivity::class.java, intent).setup().get()
        // The loading overlay has to hide even though the request failed.
        waitUntil { !tracking.isVisible(R.id.fullscreen_dialog) }
    }

    @Test
    fun startWithOneActiveOrderOpensItsTracking() {
        val tracking = openTracking(activeOrder("new"))
        assertEquals("TAXI", tracking.intent.getStringExtra("type"))
    }

    @Test
    fun showsTheOrderAsTheServerAdvancesIt() {
        val order = activeOrder("new")
        val tracking = openTracking(order)
        // The first status text comes from the "new" status set in activeOrder.
        waitUntil { tracking.text(R.id.tv_status) == "Looking for a car" }
        assertTrue(tracking.text(R.id.tv_addresses).startsWith("Ilyinka street, 3\nNikolskaya street, 4"))
        assertTrue(tracking.text(R.id.tv_cost).startsWith("Economy"))

        server.setStatus(order, "car_assigned")
        waitUntil { tracking.text(R.id.tv_status) == "Car assigned" }
        assertEquals("The driver is on the way", tracking.text(R.id.tv_status_description))
        assertTrue(tracking.text(R.id.tv_driver).isNotEmpty())
        assertTrue(tracking.isVisible(R.id.btn_chat))

        tracking.findViewById<View>(R.id.btn_call_dispatcher).performClick()
        // The dispatcher button starts an activity with a tel: URI.
        assertEquals("tel:+74950000001", startedActivity(tracking).data.toString())
    }

    @Test
    fun rejectCancelsTheOrderOnTheServer() {
        val order = activeOrder("car_assigned")
        val tracking = openTracking(order)
        waitUntil { tracking.isVisible(R.id.btn_reject) }
        reject(tracking)
        waitUntil { tracking.text(R.id.tv_status) == "Rejected" }
        // The server's record, not only the screen, has to end up rejected.
        assertEquals("rejected", order.status)
        assertTrue(!tracking.isVisible(R.id.btn_reject))
    }

    @Test
    fun rejectTooLateShowsTheCurrentStatusWithoutError() {
        val order = activeOrder("car_assigned")
        val tracking = openTracking(order)
        waitUntil { tracking.isVisible(R.id.btn_reject) }
        // The order moves on after the reject button appeared but before it is pressed.
        server.setStatus(order, "car_at_place")
        reject(tracking)
        val warning = { tracking.findViewById<View>(com.google.android.material.R.id.snackbar_text) }
        // Waits for either a snackbar or the new status, so an error cannot hang the wait. The
        // next assertion then rules out the snackbar.
        waitUntil { warning() != null || tracking.text(R.id.tv_status) == "Car at the place" }
        assertNull(warning())
        assertTrue(!tracking.isVisible(R.id.btn_reject))
    }

    @Test
    fun tipForACompletedCardOrderGoesToTheServer() {
        // A card order, since the test expects the tip buttons once it completes.
        val order = activeOrder("executing", "CARD")
        val tracking = openTracking(order)
        waitUntil { tracking.text(R.id.tv_status) == "On the way" }
        server.setStatus(order, "completed")
        waitUntil { tracking.isVisible(R.id.ll_tips) }
        assertTrue(tracking.isVisible(R.id.btn_report) && tracking.isVisible(R.id.rb_rating))

        // The second tip button is the 10 % option.
        val ten = tracking.findViewById<LinearLayout>(R.id.ll_tips_values).getChildAt(1) as Button
        assertEquals("10%", ten.text.toString())
        ten.performClick()
        waitUntil { tracking.isVisible(R.id.tv_tips_sent) }
        // The server stores the tip as a type and value joined by a colon.
        assertEquals("percent:10", order.tips)
    }

    @Test
    fun chatMessageGoesToTheServerAndShowsOnTheRight() {
        val order = activeOrder("car_assigned")
        val tracking = openTracking(order)
        waitUntil { tracking.isVisible(R.id.btn_chat) }
        tracking.findViewById<View>(R.id.btn_chat).performClick()
        // Looked up again on each call, because the dialog and its list appear only after the
        // click and the first load.
        val list = { (tracking.supportFragmentManager.findFragmentByTag("ChatDialog") as? ChatDialog)?.root?.findViewById<RecyclerView>(R.id.rv_chat) }
        // The driver's greeting.
        waitUntil { list()?.adapter?.itemCount == 1 }

        val root = (tracking.supportFragmentManager.findFragmentByTag("ChatDialog") as ChatDialog).root
        root.findViewById<EditText>(R.id.et_message).setText("I am at the gate")
        root.findViewById<View>(R.id.btn_send).performClick()
        // The wait includes the view holder, because its bubble is read below.
        waitUntil { list()!!.adapter!!.itemCount == 2 && list()!!.findViewHolderForAdapterPosition(1) != null }
        // The time key is removed first, so the comparison does not depend on when the message was
        // sent.
        assertEquals(mapOf("text" to "I am at the gate", "type" to "2"), order.chat.last() - "time")
        val bubble = list()!!.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.message_container)
        // A horizontal bias of 1 puts the bubble against the end of the row.
        assertEquals(1f, (bubble.layoutParams as ConstraintLayout.LayoutParams).horizontalBias)
        // Sending has to clear the input field.
        assertEquals("", root.findViewById<EditText>(R.id.et_message).text.toString())
    }
}
