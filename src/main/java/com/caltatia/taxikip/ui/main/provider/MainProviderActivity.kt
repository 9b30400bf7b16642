/*
 * Lets the user pick where a shop tariff's order goes and see the stock there, with the logic in
 * MainProviderPresenter. onCreate passes the extras to presenter.init, which loads the shops in
 * the background, and the presenter later calls back showAddress, showStock, showNotServed and
 * showCartTrimmed. Dialog choices go to the presenter: a pickup shop comes through
 * MainProviderTouchAddressListener, and a typed address comes through openAutocompleteDialog and
 * handleSelectedAddress. The presenter saves each choice in preferences as it is made, so the done
 * button and the up arrow only finish the screen.
 */
package com.caltatia.taxikip.ui.main.provider

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.ui.dialog.address_shop_selection.AddressShopSelectionDialog
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteDialog
import com.caltatia.taxikip.util.isNotShowing
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.DebouncingClickListener
import com.caltatia.taxikip.util.ui.UiUtils
import kotlinx.android.synthetic.main.activity_main_provider.*
import org.koin.android.ext.android.inject

/**
 * Where a shop tariff's order goes (extras "provider_id", "tariff_id"): delivery to an address or
 * pickup at a shop, chosen in AddressShopSelectionDialog, and the stock of the products there.
 */
class MainProviderActivity : MvpLocalizedCompatActivity(R.layout.activity_main_provider) {

    /**
     * Holds this activity as its view from init until detach in onDestroy.
     */
    val presenter: MainProviderPresenter by inject()
    private var addressDialog: AddressShopSelectionDialog? = null
    private var autocompleteDialog: AutocompleteDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.choose_shop_address)

        val tariffId = intent.getStringExtra("tariff_id") ?: ""
        presenter.init(this, intent.getStringExtra("provider_id") ?: "", tariffId)
        tv_address.setOnClickListener(object : DebouncingClickListener(500L) {
            override fun doClick(v: View) {
                // presenter.provider is set only after every shop's stock has loaded, so taps
                // before that open nothing.
                if (addressDialog.isNotShowing() && presenter.provider != null) {
                    // pickupAddressId is the saved shop id when the order type is "pickup" and ""
                    // for delivery, so only a pickup shop is preselected.
                    addressDialog = AddressShopSelectionDialog(presenter.pickupAddresses(), presenter.pickupAddressId(),
                        MainProviderTouchAddressListener(this@MainProviderActivity, tariffId))
                    addressDialog?.show(supportFragmentManager)
                }
            }
        })
        // Saves nothing here, because setAddress has already written the choice to preferences.
        btn_done.setOnClickListener { finish() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Clears the presenter's view and cancels its scope before the activity goes, so pending
        // loads and showChoice calls stop instead of reaching a destroyed screen.
        presenter.detach()
        super.onDestroy()
    }

    /** Picks the delivery address for a placeholder entry, searching near the provider's first shop. */
    fun openAutocompleteDialog(address: Address) {
        if (autocompleteDialog.isNotShowing()) {
            // Search is centred on the provider's first shop; with no shops each coordinate falls
            // back to the text "0".
            val shop = presenter.provider?.address?.firstOrNull()
            autocompleteDialog = AutocompleteDialog.newInstance(bundleOf(
                "point_label" to address.label, "user_coords" to arrayListOf(shop?.lat ?: "0", shop?.lon ?: "0")))
            autocompleteDialog?.listener = object : AutocompleteDialog.AutocompleteDialogListener {
                // getNewAddressId with "delivery" returns the id of the shop that delivers to the
                // point, or ""; handleSelectedAddress then finds no shop for "" and shows the
                // not-served snackbar.
                override fun select(address: Address, index: Int) =
                    presenter.handleSelectedAddress(address, presenter.getNewAddressId(address, "delivery"))
            }
            autocompleteDialog?.show(supportFragmentManager)
        }
    }

    fun showAddress(deliveryType: String?, address: Address?) {
        val text = address?.oneLine()
        // A null address gives empty text whatever the type. Any type other than "delivery", null
        // included, uses the pickup wording: ("pickup", "Main St 5") shows pickup_at with that
        // text.
        tv_address.text = when {
            text == null -> ""
            deliveryType == "delivery" -> getString(R.string.delivery_to, text)
            else -> getString(R.string.pickup_at, text)
        }
    }

    /** Product names with their stock at the chosen shop (null: not counted). */
    fun showStock(stock: List<Pair<String, Int?>>) {
        // Cleared first because showChoice calls this again after every new choice, and the new
        // rows must replace the old ones.
        ll_stock.removeAllViews()
        stock.forEach { (name, remainder) ->
            ll_stock.addView(TextView(this).apply {
                // null means not counted and 0 means out of stock; any other value is shown as a
                // count, so ("Milk", 3) uses stock_left with 3.
                text = when (remainder) {
                    null -> getString(R.string.stock_in, name)
                    0 -> getString(R.string.stock_out, name)
                    else -> getString(R.string.stock_left, name, remainder)
                }
            })
        }
    }

    fun showNotServed() = UiUtils.showSnackBar(getString(R.string.address_not_served), this)

    fun showCartTrimmed() = UiUtils.showSnackBar(getString(R.string.cart_trimmed), this)
}
