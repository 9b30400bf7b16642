/*
 * Hosts one provider's catalog and keeps the toolbar and cart bar in step with it. The catalog
 * calls back through public methods: showFilterButton and updateAppBarState set flags and redraw
 * the menu, checkCart refreshes the cart bar, and setToolbarText sets the title. The cart data,
 * the tariff and the property list are read from the catalog fragment's presenter each time they
 * are needed. The filter choice is kept here and handed back to the fragment.
 */
package com.caltatia.taxikip.ui.shop

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.shop.filter.Property
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.ui.dialog.provider_addresses_polygon.ProviderPolygonInfoDialog
import com.caltatia.taxikip.ui.dialog.provider_info.ProviderInfoDialog
import com.caltatia.taxikip.ui.main.provider.MainProviderActivity
import com.caltatia.taxikip.ui.shop.catalog.CatalogFragment
import com.caltatia.taxikip.ui.shop.checkout.ShopCheckoutActivity
import com.caltatia.taxikip.util.RoundUtils
import com.caltatia.taxikip.util.business.BusinessUtils
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show
import kotlinx.android.synthetic.main.activity_shop_root.*

/**
 * The shop of one provider ("provider_id"): hosts CatalogFragment, shows the cart's count and sum
 * with the way to the checkout, and offers the filter and the provider's info, addresses and
 * delivery zones in the menu.
 */
class ShopRootActivity : MvpLocalizedCompatActivity(R.layout.activity_shop_root) {

    /** True unless the shop was opened from the map's tariff row. */
    val isProviderMainMode by lazy { intent.getStringExtra("shop_screen_caller") != "shop_screen_caller_map" }

    /** Set when the checkout was started; the catalog clears it when it shows again. */
    var isCartScreenWasStarted = false

    // Without the extra this is empty, which is also passed on to the catalog and the dialogs.
    private val providerId by lazy { intent.getStringExtra("provider_id") ?: "" }
    // Looked up on each use, so after recreation it is the restored fragment; it is null until the
    // transaction has run.
    private val catalogFragment get() = supportFragmentManager.findFragmentById(R.id.shop_container) as? CatalogFragment
    // The menu shows the filter only when this flag is set and the fragment also allows it.
    private var isFilterVisible = false
    private var isProviderLoaded = false
    private var selectedProperties: List<Property> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        // The fragment is added on first creation only; after recreation the fragment manager
        // restores it, and a second replace would lose its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.shop_container, CatalogFragment().apply { arguments = bundleOf("provider_id" to providerId) })
                .commit()
        }
        btn_checkout.setOnClickListener {
            // Without a catalog presenter the tap does nothing, and the checkout is not marked as
            // started.
            val tariffId = catalogFragment?.presenter?.tariff?.tariffId ?: return@setOnClickListener
            isCartScreenWasStarted = true
            startActivity(Intent(this, ShopCheckoutActivity::class.java)
                .putExtra("provider_id", providerId)
                .putExtra("tariff_id", tariffId))
        }
    }

    fun showFilterButton(filterExist: Boolean) {
        isFilterVisible = filterExist
        invalidateOptionsMenu()
    }

    /**
     * Shows the count and sum of the cart of tariffId (the catalog's tariff when empty), or hides
     * the cart bar when it is empty.
     */
    fun checkCart(tariffId: String) {
        val presenter = catalogFragment?.presenter ?: return
        val cart = presenter.getCartList(tariffId.ifEmpty { presenter.tariff.tariffId })
        val count = cart.sumOf { it.quantity }
        // An empty cart hides the bar and skips the sum.
        if (count == 0) return ll_cart.hide()
        // Unparsable costs count as 0. A typeCost of "120" with additives "10" and "5" at quantity
        // 2 gives (120 + 15) × 2 = 270.
        val sum = cart.sumOf { item ->
            ((item.typeCost.toDoubleOrNull() ?: 0.0) + item.additiveList.sumOf { it.cost.toDoubleOrNull() ?: 0.0 }) * item.quantity
        }
        val currency = BusinessUtils.getCurrencySymbol(this, presenter.profile.balanceCurrency)
        // The count picks the plural form and is also the first format argument, followed by the
        // rounded sum and the symbol.
        tv_cart_info.text = resources.getQuantityString(R.plurals.shop_cart_items, count, count, RoundUtils.roundPrice(sum), currency)
        ll_cart.show()
    }

    /** The provider is loaded: its info, addresses and delivery zones can be opened. */
    fun updateAppBarState(providerId: String) {
        // An empty id hides the provider's three menu items again.
        isProviderLoaded = providerId.isNotEmpty()
        invalidateOptionsMenu()
    }

    fun setToolbarText(text: String) {
        supportActionBar?.title = text
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_shop_root, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Recomputed after each invalidateOptionsMenu, so the flags set by the catalog show up
        // here.
        menu.findItem(R.id.action_filter).isVisible = isFilterVisible && catalogFragment?.shouldShowFilterButton() == true
        listOf(R.id.action_provider_info, R.id.action_provider_addresses, R.id.action_delivery_zones).forEach {
            menu.findItem(it).isVisible = isProviderLoaded
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_filter -> showFilterDialog()
            R.id.action_provider_info ->
                ProviderInfoDialog.newInstance(bundleOf("provider_id" to providerId)).show(supportFragmentManager)
            // The tariff extra is null when there is no catalog presenter.
            R.id.action_provider_addresses -> startActivity(Intent(this, MainProviderActivity::class.java)
                .putExtra("provider_id", providerId)
                .putExtra("tariff_id", catalogFragment?.presenter?.tariff?.tariffId))
            R.id.action_delivery_zones ->
                ProviderPolygonInfoDialog.newInstance(bundleOf("provider_id" to providerId)).show(supportFragmentManager)
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item is consumed; the rest go to the superclass.
        return true
    }

    /** The catalog's properties to check; the products shown must have every checked one. */
    private fun showFilterDialog() {
        val fragment = catalogFragment ?: return
        val properties = fragment.presenter.propertyList
        // Matched by propertyId, so the earlier choice survives a reloaded list. With properties
        // [A, B, C] and selected [B], this gives [false, true, false].
        val checked = BooleanArray(properties.size) { properties[it].propertyId in selectedProperties.map { p -> p.propertyId } }
        AlertDialog.Builder(this)
            .setTitle(R.string.shop_filter)
            .setMultiChoiceItems(properties.map { it.name }.toTypedArray(), checked) { _, index, isChecked ->
                checked[index] = isChecked
            }
            .setPositiveButton(R.string.shop_filter_apply) { _, _ ->
                selectedProperties = properties.filterIndexed { index, _ -> checked[index] }
                // Apply reads the ticks made in the dialog; closing it without a button leaves the
                // filter as it was.
                fragment.applyFilter(selectedProperties)
            }
            .setNeutralButton(R.string.shop_filter_reset) { _, _ ->
                selectedProperties = emptyList()
                // Reset clears the choice and shows every product.
                fragment.applyFilter(selectedProperties)
            }
            .show()
    }
}
