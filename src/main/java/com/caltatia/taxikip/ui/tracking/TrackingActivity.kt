/*
 * Shows one order's progress and lets the client act on it: reject it with a comment, call the
 * dispatcher, open the chat, tip the driver or open a report link. Requests go through the
 * presenter, and results come back through this activity's DetailOrderView methods:
 * showScreenState drives the full-screen dialog, while showOrder and the other show methods fill
 * the screen. The first request runs in onCreate. Later ones run from poll, which is posted in
 * onStart and removed in onStop, so the order is refreshed only while the screen is started.
 */
package com.caltatia.taxikip.ui.tracking

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.tenant.Tips
import com.caltatia.taxikip.data.network.response.order.CarData
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.ui.dialog.chat.ChatDialog
import com.caltatia.taxikip.ui.main.provider.oneLine
import com.caltatia.taxikip.ui.main.taxi.MainTaxiActivity
import com.caltatia.taxikip.ui.tracking.detail_order.DetailOrderPresenter
import com.caltatia.taxikip.ui.tracking.detail_order.DetailOrderView
import com.caltatia.taxikip.util.business.BusinessUtils
import com.caltatia.taxikip.util.isNotShowing
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.UiUtils
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show
import kotlinx.android.synthetic.main.activity_tracking.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * Tracks one order (extras "id", "number", "type") as the DetailOrder view: the order's info is
 * asked for again every POLL_INTERVAL_MS until it is completed or rejected. With
 * "arg_is_back_to_main" back returns to a main screen that does not reopen tracking; without
 * "arg_allow_back_action" back is refused.
 */
class TrackingActivity : MvpLocalizedCompatActivity(R.layout.activity_tracking), DetailOrderView {

    /**
     * Built by Koin inside Moxy's moxyPresenter delegate, which attaches this activity as its
     * view.
     */
    val presenter by moxyPresenter { getKoin().get<DetailOrderPresenter>() }

    private val orderId get() = intent.getStringExtra("id").orEmpty()
    private val handler = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            // Once the presenter's order is completed or rejected, the runnable ends without
            // posting again. Otherwise it requests again and posts itself, so a single chain runs
            // as long as onStart and onStop stay paired.
            if (presenter.order.status != "completed" && presenter.order.status != "rejected") {
                refresh()
                handler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
    }
    /**
     * Stays false until the first showOrder. While it is false, Loading states cover the screen
     * with the full-screen loader.
     */
    private var isOrderShown = false
    /**
     * Kept so that another tap on chat does not open a second dialog while this one is still up.
     */
    private var chatDialog: ChatDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra("arg_allow_back_action", false))
        title = getString(R.string.tracking_title, intent.getStringExtra("number").orEmpty())

        btn_reject.setOnClickListener { askReject() }
        btn_call_dispatcher.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in, and the user still
            // places the call.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${presenter.getDispatcherPhone()}")))
        }
        btn_chat.setOnClickListener {
            if (chatDialog.isNotShowing()) {
                chatDialog = ChatDialog.newInstance(bundleOf("order_id" to orderId)).also { it.show(supportFragmentManager) }
            }
        }
        // The first request goes out at once. Poll's first run follows POLL_INTERVAL_MS after
        // onStart.
        refresh()
    }

    override fun onStart() {
        super.onStart()
        handler.postDelayed(poll, POLL_INTERVAL_MS)
    }

    override fun onStop() {
        // Removing the pending post stops polling while the screen is hidden. It also keeps a
        // later onStart from starting a second chain beside the first.
        handler.removeCallbacks(poll)
        super.onStop()
    }

    /**
     * An intent without "type" is tracked as "TAXI". Both poll and a Success result of 1 come back
     * here.
     */
    private fun refresh() = presenter.init(orderId, intent.getStringExtra("type") ?: "TAXI", true)

    private fun askReject() {
        val comment = EditText(this).apply { setHint(R.string.tracking_reject_comment) }
        // Only the confirm button sends the rejection, together with whatever was typed. Cancel
        // just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.tracking_reject_question)
            .setView(comment)
            .setPositiveButton(R.string.dialog_answer_confirm) { _, _ ->
                presenter.rejectOrderRequest(REJECT_STATUS_ID, comment.text.toString())
            }
            .setNegativeButton(R.string.dialog_answer_cancel, null)
            .show()
    }

    override fun showScreenState(screenState: ScreenState) {
        when (screenState) {
            // The periodic requests run unseen once the order is on the screen.
            is ScreenState.Loading -> if (!isOrderShown) UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING")
            is ScreenState.Success -> {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN")
                // 1: the order is rejected (or can no longer be), so its status is asked for at once.
                if (screenState.result == 1) refresh()
            }
            is ScreenState.Warning -> {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN")
                // A warning leaves the screen usable and only shows its message in a snackbar. An
                // error, below, keeps the full-screen warning up.
                UiUtils.showSnackBar(screenState.errorMessage, this)
            }
            is ScreenState.Error -> UiUtils.changeFullscreenDialogState(fullscreen_dialog, "WARNING", screenState.errorMessage)
        }
    }

    override fun startTracking(orderId: String, orderNumber: String, orderType: String) {
        // Copying the current intent keeps extras such as arg_allow_back_action and
        // arg_is_back_to_main, and only id, number and type are replaced. Calling finish leaves
        // just the new screen.
        startActivity(Intent(intent).putExtra("id", orderId).putExtra("number", orderNumber).putExtra("type", orderType))
        finish()
    }

    override fun showReportButton(link: String) {
        btn_report.show()
        // Setting the listener on each call replaces the old one, so the button opens the latest
        // link.
        btn_report.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
    }

    override fun showRating(rating: Int?) {
        rb_rating.show()
        rb_rating.rating = (rating ?: 0).toFloat()
    }

    override fun showTips(tips: Tips, summaryCost: String) {
        // Once a tip has been sent, later calls from polling do not bring the choices back.
        if (tv_tips_sent.visibility == View.VISIBLE) return
        // Old buttons are removed first, so repeated calls do not add duplicates. With type
        // "percent" a value "10" is labelled "10%"; any other type shows the value alone.
        ll_tips_values.removeAllViews()
        tips.values.forEach { value ->
            ll_tips_values.addView(Button(this).apply {
                text = if (tips.type == "percent") "$value%" else value
                setOnClickListener { presenter.sendTipForWorker(tips.type, value) }
            })
        }
        ll_tips.show()
    }

    override fun showAddressList(addressList: List<Address>, order: Order) {
        tv_addresses.text = addressList.joinToString("\n") { it.oneLine() }
    }

    override fun showRejectButton(show: Boolean) {
        if (show) btn_reject.show() else btn_reject.hide()
    }

    override fun showOrder(order: Order, carData: CarData?, currentOrderFine: String?) {
        isOrderShown = true
        tv_status.text = order.statusLabel
        tv_status_description.text = order.statusDescription
        tv_car.text = order.car
        tv_driver.text = order.driver
        val currency = BusinessUtils.getCurrencySymbol(this, presenter.city?.currency.orEmpty())
        // The server's summaryCost takes priority, and until it exists the "offered_price" extra
        // is shown. For example, "350" with RUB reads "350 ₽" in a Russian locale, and with
        // neither value the cost part is empty.
        val cost = order.summaryCost ?: intent.getStringExtra("offered_price")
        tv_cost.text = getString(R.string.tracking_cost, order.tariffName.orEmpty(), cost?.let { "$it $currency" }.orEmpty())
        if (order.settings.isChatEnabled) btn_chat.show() else btn_chat.hide()
        // The dispatcher button is only ever shown here, once a phone number is known, and nothing
        // in this class hides it again.
        if (presenter.getDispatcherPhone().isNotEmpty()) btn_call_dispatcher.show()
    }

    override fun onTipsSent(success: Boolean) {
        if (success) {
            ll_tips.hide()
            tv_tips_sent.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        when {
            // Back does nothing unless the screen was opened with arg_allow_back_action.
            !intent.getBooleanExtra("arg_allow_back_action", false) -> return
            intent.getBooleanExtra("arg_is_back_to_main", false) -> {
                // CLEAR_TOP with NEW_TASK brings the main screen to the front and drops the
                // activities above it before this one finishes.
                startActivity(Intent(this, MainTaxiActivity::class.java)
                    .putExtra("arg_checking_order_status_required", false)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
            else -> super.onBackPressed()
        }
    }

    companion object {
        private const val POLL_INTERVAL_MS = 5000L

        /** The status id the client's own rejection is sent with. */
        private const val REJECT_STATUS_ID = "39"
    }
}
