/*
 * Loads one boat by the "boat_id" extra, finds which boat tariff lists it, shows the boat and its
 * pier, and only then enables the order button. fullscreen_dialog moves between the "LOADING",
 * "WARNING" and "HIDDEN" states. Ordering needs an authorized profile; otherwise LoginActivity
 * opens with back allowed. The order goes through OrderRepository.createOrderRequest with the pier
 * as its only address and is stored with the server's id, number and status. TrackingActivity then
 * opens and this activity finishes.
 */
package com.caltatia.taxikip.ui.boats

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.response.boats.BoatItem
import com.caltatia.taxikip.data.network.response.boats.PierItem
import com.caltatia.taxikip.data.network.response.order.CreateOrderResult
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.ui.login.LoginActivity
import com.caltatia.taxikip.ui.tracking.TrackingActivity
import com.caltatia.taxikip.util.ErrorUtils
import com.caltatia.taxikip.util.GlideApp
import com.caltatia.taxikip.util.RoundUtils
import com.caltatia.taxikip.util.ui.UiUtils
import io.reactivex.disposables.Disposable
import java.util.UUID
import kotlinx.android.synthetic.main.activity_boats_order.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The boat "boat_id" with its pier; the button orders it with the boat tariff it belongs to and
 * opens the order's tracking.
 */
class BoatsOrderActivity : MvpLocalizedCompatActivity(R.layout.activity_boats_order) {

    private val tenantRepository: TenantRepository by inject()
    private val orderRepository: OrderRepository by inject()
    private val profileRepository: ProfileRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra becomes an empty id rather than null.
        val boatId = intent.getStringExtra("boat_id") ?: ""
        UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING")
        // Tariffs are checked one at a time: firstOrNull stops at the first boat tariff whose list
        // request succeeds and holds boatId. Warning or error results count as not holding it, and
        // lifecycleScope ties the whole lookup to the activity's lifecycle.
        lifecycleScope.launch {
            // The boat lists are asked for by tariff, so the boat's tariff is the one whose list holds it.
            val tariff = tenantRepository.getTariffList()
                .filter { it.tariffType == Tariff.TARIFF_TYPE_BOAT }
                .firstOrNull { t -> (orderRepository.boatListRequest(t.tariffId) as? RequestResult.Success)?.data?.any { it.boatId == boatId } == true }
            // The boat is looked up only after the tariff search ends.
            val boat = orderRepository.getBoat(boatId)
            // orderBoat needs both values, so when either is null the warning replaces the loader
            // and the button is never enabled.
            if (tariff == null || boat == null) {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "WARNING", getString(R.string.error_unknown))
                return@launch
            }
            // The pier may be null; showBoat then shows an empty pier name and orderBoat sends no
            // address.
            val pier = orderRepository.getPier(profileRepository.profile, boat.pierId)
            showBoat(boat, pier)
            btn_order_boat.isEnabled = true
            // The listener is set only once tariff, boat and pier are known, and it captures them
            // for every tap.
            btn_order_boat.setOnClickListener { orderBoat(tariff, boat, pier) }
        }
    }

    /**
     * Up finishes the activity instead of navigating to a parent screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Also closes the loader. The price goes through RoundUtils.roundPrice before it is formatted
     * into boat_info together with the capacity.
     */
    private fun showBoat(boat: BoatItem, pier: PierItem?) {
        UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN")
        supportActionBar?.title = boat.name
        tv_boat_name.text = boat.name
        tv_boat_info.text = getString(R.string.boat_info, boat.capacity, RoundUtils.roundPrice(boat.price))
        tv_boat_pier.text = getString(R.string.boat_pier, pier?.name ?: "")
        tv_boat_description.text = boat.description
        // With no photo, Glide is not called and iv_boat_photo keeps what the layout sets.
        if (boat.photo.isNotEmpty()) {
            GlideApp.with(this).load(boat.photo).placeholder(R.drawable.placeholder).into(iv_boat_photo)
        }
    }

    /**
     * Creates a BOAT order from the boat's pier; a client that is not signed in signs in first.
     */
    private fun orderBoat(tariff: Tariff, boat: BoatItem, pier: PierItem?) {
        // The profile is read on each tap, so after signing in and coming back, the next tap sees
        // the authorized profile.
        val profile = profileRepository.profile
        if (!profile.authorized) {
            Toast.makeText(this, getString(R.string.auth_required), Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java).putExtra("arg_allow_back_action", true))
            return
        }
        val order = Order().apply {
            tariffId = tariff.tariffId
            tariffType = tariff.tariffType
            orderType = "BOAT"
            // A new random uuid is made for each order attempt.
            uuid = UUID.randomUUID().toString()
        }
        // The pier becomes the only address, with its coordinates as strings and the profile's
        // cityId; a null pier gives an empty list.
        val addresses = listOfNotNull(pier?.let {
            Address("", it.name, "", "", "", it.lat.toString(), it.lon.toString(), it.name).apply { cityId = profile.cityId }
        }).toMutableList()
        // The arguments are positional: the order, profile, tariff, addresses, boat id and type
        // "BOAT" are filled in, and the other slots get null or false.
        orderRepository.createOrderRequest(
            this, order, null, profile, tariff, addresses, null, false, null, null, null, null, boat.boatId, null, "BOAT", null,
            object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) {
                    // The loader stays up from the start of the request, because onPostExecute
                    // does nothing, until onError hides it or onSuccess finishes the screen.
                    UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING")
                }

                override fun onPostExecute() {}

                // On failure the loader goes away and the button stays enabled for another try.
                override fun onError(throwable: Throwable) {
                    UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN")
                    UiUtils.showSnackBar(getString(ErrorUtils.getErrorDescription(throwable)), this@BoatsOrderActivity)
                }

                override fun onSuccess(result: CreateOrderResult) {
                    // The server result fills the local order before it is stored; a null
                    // orderNumber is stored as an empty string.
                    order.orderId = result.orderId.toString()
                    order.orderNumber = result.orderNumber ?: ""
                    order.status = result.type
                    orderRepository.updateOrder(order)
                    // Tracking gets the stored order id and number, the type "BOAT" and the
                    // back-navigation flags.
                    startActivity(Intent(this@BoatsOrderActivity, TrackingActivity::class.java)
                        .putExtra("arg_allow_back_action", true)
                        .putExtra("arg_is_back_to_main", true)
                        .putExtra("id", order.orderId)
                        .putExtra("number", order.orderNumber)
                        .putExtra("type", "BOAT"))
                    // Finishing removes this screen, so going back from tracking does not return
                    // to it.
                    finish()
                }
            }
        )
    }
}
