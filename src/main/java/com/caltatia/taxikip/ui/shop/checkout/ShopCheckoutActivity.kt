/*
 * Lays out the shop checkout and passes every user input to the injected ShopCheckoutPresenter,
 * which keeps all checkout state. The presenter calls back into the show* methods to render the
 * address, interval, passenger, payment, price and progress. The correct* and orderForYourself
 * properties only read the presenter's state for code holding this activity. onCreate must call
 * presenter.init after wiring the views, and onDestroy detaches the presenter so that late
 * callbacks find no view.
 */
package com.caltatia.taxikip.ui.shop.checkout

import android.content.Intent
import android.os.Bundle
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Passenger
import com.caltatia.taxikip.data.model.shop.OrderTimeInterval
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteDialog
import com.caltatia.taxikip.ui.dialog.bonus_selection.BonusSelectionDialog
import com.caltatia.taxikip.ui.dialog.confirmation.ConfirmationDialog
import com.caltatia.taxikip.ui.dialog.date_interval_selection.IntervalSelectionDialog
import com.caltatia.taxikip.ui.dialog.passenger.SelectPassengerDialog
import com.caltatia.taxikip.ui.main.provider.oneLine
import com.caltatia.taxikip.ui.payment.PaymentDialog
import com.caltatia.taxikip.ui.tracking.TrackingActivity
import com.caltatia.taxikip.util.RoundUtils
import com.caltatia.taxikip.util.business.BusinessUtils
import com.caltatia.taxikip.util.isNotShowing
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.UiUtils
import kotlinx.android.synthetic.main.activity_shop_checkout.*
import org.koin.android.ext.android.inject

/**
 * The checkout of a shop tariff's cart (extras "provider_id", "tariff_id"): delivery address and
 * its details, time interval, passenger, bonuses and payment. The order button checks address,
 * time and payment in that order (CheckoutButtonClickListener), places the order and opens its
 * tracking.
 */
class ShopCheckoutActivity : MvpLocalizedCompatActivity(R.layout.activity_shop_checkout) {

    val presenter: ShopCheckoutPresenter by inject()

    var dialogBonusSelection: BonusSelectionDialog? = null
    var dialogTimeSelection: IntervalSelectionDialog? = null
    var passengerDialog: SelectPassengerDialog? = null
    /**
     * Held so that a second tap does not open another dialog: isNotShowing is checked before a new
     * one is made.
     */
    private var addressDialog: AutocompleteDialog? = null
    private var paymentDialog: PaymentDialog? = null
    /**
     * At most one exists at a time, because showProgress dismisses the previous one before making
     * or clearing it.
     */
    private var progressDialog: ConfirmationDialog? = null

    /** Shown under the address while no shop delivers there. */
    var popupAddress: PopupWindow? = null

    /** The order's cost before bonuses. */
    var totalCost = "0"

    /**
     * True only when an address is set and the presenter found a shop for it.
     */
    val correctAddressSelected get() = presenter.isAddressCorrect
    /**
     * Any chosen interval counts; the presenter keeps this null until onIntervalSelected.
     */
    val correctTimeSelected get() = presenter.interval != null

    /** A saved card (CARD) is never there: cards are linked through billing, which answers unpaid. */
    val correctPaymentSelected get() = presenter.profile.paymentType.let { it.isNotEmpty() && it != "CARD" }
    /**
     * True while no other passenger is chosen; choosing null in the passenger picker sets it back
     * to true.
     */
    val orderForYourself get() = presenter.passengerFriend == null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.checkout)

        tv_address.setOnClickListener(AddressSelectorClickListener(500L, this))
        iv_address.setOnClickListener(AddressSelectorTapClickListener(500L, this))
        et_apt.addTextChangedListener(AptWatcher(this))
        et_floor.addTextChangedListener(FloorWatcher(this))
        et_porch.addTextChangedListener(PorchWatcher(this))
        et_intercom.addTextChangedListener(IntercomWatcher(this))
        et_comment.addTextChangedListener(OrderCommentWatcher(this))
        tv_time.setOnClickListener(TimeClickListener(500L, this))
        ll_passenger.setOnClickListener(PassengerClickListener(500L, this))
        tv_bonus.setOnClickListener(BonusClickListener(500L, this))
        // The payment dialog is built inline. A choice goes to presenter.setPaymentType, which
        // stores it in the profile and calls showPayment.
        tv_payment.setOnClickListener {
            if (paymentDialog.isNotShowing()) {
                paymentDialog = PaymentDialog(object : PaymentDialog.OnPaymentSelectedListener {
                    override fun onPaymentSelected(paymentType: String) = presenter.setPaymentType(paymentType)
                })
                paymentDialog?.show(supportFragmentManager)
            }
        }
        action_button.setOnClickListener(CheckoutButtonClickListener(500L, this))

        // Missing extras become empty strings. tariff is lateinit in the presenter and is set by
        // init, so the next line must stay after this call.
        presenter.init(this, intent.getStringExtra("provider_id") ?: "", intent.getStringExtra("tariff_id") ?: "")
        // The bonus row is shown only for tariffs that have bonus data.
        tv_bonus.isVisible = presenter.tariff.bonusData != null
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // The popup is dismissed here because it belongs to this window. detach clears the
        // presenter's view and cancels its coroutines, so later callbacks do not reach a destroyed
        // activity.
        popupAddress?.dismiss()
        presenter.detach()
        super.onDestroy()
    }

    /** The delivery address is searched near the current one, else near the provider's first shop. */
    fun onAddressSelectorClicked() {
        if (addressDialog.isNotShowing()) {
            // When there is neither an order address nor a provider shop, the search falls back to
            // the pair ("0", "0"). The pair goes into the bundle as a two-item list, latitude
            // first.
            val near = presenter.getOrderAddresses().firstOrNull()?.let { it.lat to it.lon }
                ?: presenter.getProvider()?.address?.firstOrNull()?.let { it.lat to it.lon } ?: ("0" to "0")
            addressDialog = AutocompleteDialog.newInstance(bundleOf("user_coords" to arrayListOf(near.first, near.second)))
            addressDialog?.listener = object : AutocompleteDialog.AutocompleteDialogListener {
                // The index the dialog passes is ignored, and the choice always becomes a delivery
                // address, which switches a pickup order to delivery.
                override fun select(address: Address, index: Int) = presenter.setDeliveryAddress(address)
            }
            addressDialog?.show(supportFragmentManager)
        }
    }

    /**
     * Whether prepayment is required comes from the tariff, not from anything on this screen.
     */
    fun createOrder() = presenter.createOrder(presenter.tariff.prepaymentRequired)

    fun showAddress(address: Address, served: Boolean) {
        // served is false when no shop was found for the address. Only the porch field is refilled
        // from the address; apartment, floor and intercom keep what was typed.
        tv_address.text = address.oneLine()
        et_porch.setText(address.porch)
        // The old popup is always dismissed first so that at most one is open. Both sizes are -2,
        // which is WRAP_CONTENT, so the popup takes the size of its text.
        popupAddress?.dismiss()
        if (!served) {
            popupAddress = PopupWindow(TextView(this).apply { setText(R.string.address_not_served) }, -2, -2)
            popupAddress?.showAsDropDown(tv_address)
        }
    }

    fun showInterval(interval: OrderTimeInterval) {
        tv_time.text = getString(R.string.delivery_interval, interval.date, interval.value)
    }

    fun showPassenger(passenger: Passenger?) {
        // The switch is on when a passenger is chosen; with none, the row shows the prompt text
        // instead of a name and phone.
        sw_passenger.isChecked = passenger != null
        tv_passenger.text = passenger?.let { "${it.name} ${it.phone}" } ?: getString(R.string.order_for_other_client)
    }

    fun showPayment(paymentType: String) {
        tv_payment.text = BusinessUtils.getPaymentLabel(this, paymentType, true)
    }

    fun showPrice(cost: String, bonus: Int) {
        totalCost = cost
        // Bonus is subtracted from the parsed cost and the result is floored at 0 before rounding.
        // For example, cost "350.5" with 100 bonus gives 250.5, and cost "80" with 100 bonus gives
        // 0. A cost that does not parse counts as 0.
        tv_total.text = getString(R.string.checkout_total, RoundUtils.roundPrice(((cost.toDoubleOrNull() ?: 0.0) - bonus).coerceAtLeast(0.0)))
        tv_bonus.text = if (bonus > 0) getString(R.string.bonus_used, bonus) else getString(R.string.bonus_payment)
    }

    fun showProgress(show: Boolean) {
        progressDialog?.dismiss()
        // Any earlier progress dialog is dismissed first, so repeated calls with true leave only
        // one showing.
        progressDialog = if (show) ConfirmationDialogFactory().also { it.show(supportFragmentManager) } else null
    }

    fun showError(text: String) {
        // The order button is enabled again, so the user can retry after an error or an
        // unconfirmed payment.
        action_button.isEnabled = true
        UiUtils.showSnackBar(text, this)
    }

    fun startTracking(orderId: String, orderNumber: String) {
        // Tracking gets the order's id and number and is marked as a shop order. finish then takes
        // the checkout off the back stack once the order exists.
        startActivity(Intent(this, TrackingActivity::class.java)
            .putExtra("id", orderId)
            .putExtra("number", orderNumber)
            .putExtra("type", "SHOP")
            .putExtra("arg_allow_back_action", true)
            .putExtra("arg_is_back_to_main", true))
        finish()
    }
}
