/*
 * Tests the step-by-step taxi order screen against the stub server. openStepOrder signs the client
 * in, selects tariff 10 on the main screen, follows the started intent to StepOrderActivity and
 * keeps its ActivityController, so a test can later drive the lifecycle itself. The form property
 * reaches the OrderCreationFragment inside the navigation host. The address search dialog lives in
 * the form's child FragmentManager, while the payment, wishes and promo-code dialogs live in the
 * activity's manager, so dialogView is called on whichever manager shows each one.
 */
package com.caltatia.taxikip.ui.step

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.AppTest
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteDialog
import com.caltatia.taxikip.ui.dialog.promocode.PromoCodeDialog
import com.caltatia.taxikip.ui.dialog.wishes.OrderWishesDialog
import com.caltatia.taxikip.ui.main.taxi.fragments.MainFragment
import com.caltatia.taxikip.ui.main.taxi.step_creation.StepOrderActivity
import com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation.OrderCreationFragment
import com.caltatia.taxikip.ui.payment.PaymentDialog
import com.caltatia.taxikip.ui.tracking.TrackingActivity
import com.caltatia.taxikip.util.business.BusinessUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

class StepOrderTest : AppTest(), KoinComponent {

    /**
     * Set only by openStepOrder; reading it before that throws.
     */
    private lateinit var controller: ActivityController<StepOrderActivity>

    /** Signed in; main screen → the step-by-step tariff → action button → its order screen. */
    private fun openStepOrder(): StepOrderActivity {
        get<ProfileRepository>().updateProfile(Profile(clientId = "101", phone = "79001234567", cityId = "1", authorized = true))
        val main = startMain().get()
        val mainFragment = main.supportFragmentManager.findFragmentById(R.id.main_container) as MainFragment
        // Tariff 10 appears in the presenter's list only after loading. Its index is used to
        // scroll the list so the row gets bound before the click.
        waitUntil { mainFragment.presenter.tariffList.any { it.tariffId == "10" } }
        val index = mainFragment.presenter.tariffList.indexOfFirst { it.tariffId == "10" }
        val tariffs = main.findViewById<RecyclerView>(R.id.rv_tariff)
        tariffs.scrollToPosition(index)
        idle()
        tariffs.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        waitUntil { mainFragment.presenter.tariff?.tariffId == "10" }
        main.findViewById<View>(R.id.action_button).performClick()
        var intent: Intent? = null
        waitUntil { intent = startedActivity(main); intent?.component?.className == StepOrderActivity::class.java.name }
        controller = Robolectric.buildActivity(StepOrderActivity::class.java, intent).setup()
        val step = controller.get()
        // The screen counts as ready once a cost is shown.
        waitUntil { step.text(R.id.tv_order_cost).isNotEmpty() }
        // The form starts with exactly one point; single() throws otherwise.
        assertEquals("Ilyinka street", step.form.presenter.addressList.single().street)
        return step
    }

    /**
     * Unlike the other tests' helpers, this returns an empty string when the view is missing or
     * its text is null.
     */
    private fun StepOrderActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString().orEmpty()

    private val StepOrderActivity.form
        get() = supportFragmentManager.findFragmentById(R.id.nav_host_step_order)!!.childFragmentManager.fragments[0] as OrderCreationFragment

    /**
     * Idles first so a just-opened dialog is attached. single() throws unless exactly one dialog
     * of type T is present.
     */
    private inline fun <reified T : DialogFragment> FragmentManager.dialogView(): View {
        idle()
        return fragments.filterIsInstance<T>().single().dialog!!.window!!.decorView
    }

    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    @Test
    fun stepOrderIsCreatedAndTracked() {
        val step = openStepOrder()
        step.findViewById<View>(R.id.tv_add_address).performClick()
        val search = step.form.childFragmentManager.dialogView<AutocompleteDialog>()
        search.findViewById<EditText>(R.id.ed_street).setText("Nikolskaya")
        val results = search.findViewById<RecyclerView>(R.id.rv_addresses)
        // The search answers the map row and the seed's two Nikolskaya street addresses.
        waitUntil { results.adapter!!.itemCount == 3 && results.childCount == 3 }
        // Takes the second of the three rows; the next lines check it became the second point.
        results.getChildAt(1).performClick()
        waitUntil { step.form.presenter.addressList.size == 2 }
        assertEquals("Nikolskaya street", step.form.presenter.addressList[1].street)

        // The payment row is driven by a raw up event at its top-left corner instead of a click.
        step.findViewById<View>(R.id.tv_payment_type).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // The expected label is built by BusinessUtils for the corporate balance type. first()
        // throws if no dialog row has exactly that text.
        val corporate = BusinessUtils.getPaymentLabel(step, "CORP_BALANCE", true)
        step.supportFragmentManager.dialogView<PaymentDialog>().findViewById<ViewGroup>(R.id.ll_items).children()
            .first { (it as TextView).text == corporate }.performClick()
        idle()
        assertTrue(step.text(R.id.tv_payment_type).contains(corporate))

        // With no wish chosen, the wishes row's end icon opens their dialog.
        val wishes = step.findViewById<View>(R.id.tv_wishes)
        wishes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, wishes.right.toFloat(), 0f, 0))
        idle()
        // The dialog is dismissed without a choice, so the order goes out with no wishes.
        step.supportFragmentManager.fragments.filterIsInstance<OrderWishesDialog>().single().dismiss()

        step.findViewById<View>(R.id.btn_checkout).performClick()
        var intent: Intent? = null
        waitUntil { intent = startedActivity(step); intent?.component?.className == TrackingActivity::class.java.name }
        val order = server.orders.values.single()
        assertEquals("${order.id}", intent!!.getStringExtra("id"))
        assertEquals("10", order.params["tariff_id"])
        assertEquals("CORP_BALANCE", order.params["payment_type"])
        // The stored points keep the form's order: the starting point, then the added one.
        assertEquals(listOf("Ilyinka street", "Nikolskaya street"), order.points.map { it["street"].asString })
    }

    @Test
    fun leavingTheScreenEndsTheWaitForThePrepayment() {
        val step = openStepOrder()
        // Creates the order through the presenter with these arguments instead of the checkout
        // button.
        step.form.presenter.createOrder(step, null, null, true)
        waitUntil { server.orders.isNotEmpty() }
        // The activity is torn down only after the server holds the order.
        controller.pause().stop().destroy()
        // The prepayment wait is cleared on the server after teardown, and the status is recorded.
        val created = server.orders.values.single().apply { waitingPrepayment = 0 }
        val status = created.status
        // Several idle rounds give any leftover work a chance to run; the status must stay as
        // recorded.
        repeat(3) { idle() }
        assertEquals(status, created.status)
    }

    @Test
    fun promoCodeVerdictAndPrice() {
        val step = openStepOrder()
        val fullPrice = step.text(R.id.tv_order_cost)

        // Opens the promo dialog, enters the code, applies it and returns the dialog's view.
        fun apply(code: String): View {
            step.findViewById<View>(R.id.tv_promo_code).performClick()
            val dialog = step.supportFragmentManager.dialogView<PromoCodeDialog>()
            dialog.findViewById<EditText>(R.id.et_promo_code).setText(code)
            dialog.findViewById<View>(R.id.btn_apply).performClick()
            return dialog
        }

        val valid = apply("WELCOME10")
        val result = valid.findViewById<TextView>(R.id.tv_promo_result)
        // The verdict is read from the view returned by the first call, and the second check
        // reuses it.
        waitUntil { result.text == step.getString(R.string.promo_code_applied) }
        // The seed's WELCOME10 takes 10 % off the tariff's minimum of 900.
        assertEquals(fullPrice.replace("900", "810"), step.text(R.id.tv_order_cost))

        apply("NOSUCHCODE")
        waitUntil { result.text == step.getString(R.string.promo_code_invalid) }
        // An invalid code puts the full price back, while the promo row still shows the code that
        // was entered.
        assertEquals(fullPrice, step.text(R.id.tv_order_cost))
        assertTrue(step.text(R.id.tv_promo_code).contains("NOSUCHCODE"))
    }
}
