/*
 * Robolectric tests of the shop catalog, reached from the main screen through the "Food" tariff in
 * the "Delivery" group. openShop() picks that tariff, rebuilds ShopRootActivity from the intent it
 * starts, and waits until the "Margherita" row is shown. The tests then press buttons in rows,
 * menus and dialogs. They compare the rows, the cart summary, the local ShopRepository cart and
 * the server's cart for provider 1, which serverCart() reads by keeping only keys ending in ":1".
 */
package com.caltatia.taxikip.ui.shop

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.AppTest
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.dialog.confirmation.ConfirmationDialog
import com.caltatia.taxikip.ui.dialog.provider_info.ProviderInfoDialog
import com.caltatia.taxikip.ui.shop.catalog.CatalogFragment
import com.caltatia.taxikip.ui.shop.product.ProductDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CatalogTest : AppTest(), KoinComponent {

    /** Main screen in city 1 → the "Delivery" group → the "Food" tariff (SHOP, provider 1) → the shop the app starts, loaded. */
    private fun openShop(): ShopRootActivity {
        // Only cityId is given; city 1 is where the "Delivery" group and its "Food" tariff are
        // expected.
        get<ProfileRepository>().updateProfile(Profile(cityId = "1"))
        val main = startMain().get()
        val groups = main.findViewById<RecyclerView>(R.id.rv_tariff_groups)
        // Waits until the "Delivery" chip is laid out, then clicks it.
        waitUntil { groups.rows().any { it.findViewById<TextView>(R.id.tv_group_name).text == "Delivery" } }
        groups.rows().first { it.findViewById<TextView>(R.id.tv_group_name).text == "Delivery" }.performClick()
        val tariffs = main.findViewById<RecyclerView>(R.id.rv_tariff)
        var food: View? = null
        var position = 0
        waitUntil {
            food = tariffs.rows().firstOrNull { it.findViewById<TextView>(R.id.tv_name)?.text == "Food" }
            // While "Food" is not laid out, each pass scrolls to the next position, wrapping by
            // the item count: with 4 tariffs it tries 0, 1, 2, 3, 0…; with no adapter the modulus
            // is 1 and it stays at 0.
            if (food == null) tariffs.scrollToPosition(position++ % (tariffs.adapter?.itemCount ?: 1))
            food != null
        }
        food!!.performClick()
        var intent: Intent? = null
        waitUntil { intent = startedActivity(main); intent?.component?.className == ShopRootActivity::class.java.name }
        // The Food tariff starts ShopRootActivity with provider_id 1, the provider whose server
        // cart serverCart() reads.
        assertEquals("1", intent!!.getStringExtra("provider_id"))
        return Robolectric.buildActivity(ShopRootActivity::class.java, intent).setup().get()
            .also { shop -> waitUntil { product(shop, "Margherita") != null } }
    }

    /**
     * Only attached children are listed, so a row scrolled out of view is not found.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    /**
     * Returns null when no laid-out row has that name, which the filter test uses to check that a
     * product is gone.
     */
    private fun product(shop: ShopRootActivity, name: String) = shop.findViewById<RecyclerView>(R.id.rv_products).rows()
        .firstOrNull { it.findViewById<TextView>(R.id.tv_product_name)?.text == name }

    /**
     * Clicks a button inside the product row, then idles so the row and cart update before the
     * next read; the !! throws if the row is not shown.
     */
    private fun press(shop: ShopRootActivity, name: String, button: Int) {
        product(shop, name)!!.findViewById<View>(button).performClick()
        idle()
    }

    private fun count(shop: ShopRootActivity, name: String) =
        product(shop, name)!!.findViewById<TextView>(R.id.tv_product_count).text.toString()

    /** Quantities in the cart the server keeps for provider 1. */
    private fun serverCart() = server.carts.filterKeys { it.endsWith(":1") }.values.flatten().associate { it.productName to it.quantity }

    /**
     * Reads the toolbar's menu; the tests check that an item is visible before clicking it.
     */
    private fun ShopRootActivity.menuItem(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    @Test
    fun catalogShowsSectionsAndProductsAndKeepsTheCart() {
        val shop = openShop()
        // The action bar title is the provider's name, and the category chips come in this order.
        assertEquals("Pizza Corner", shop.supportActionBar?.title.toString())
        val chips = shop.findViewById<RecyclerView>(R.id.rv_category).rows().map { (it as TextView).text.toString() }
        assertEquals(listOf("Pizza", "Drinks", "Desserts"), chips)

        press(shop, "Margherita", R.id.btn_product_add)
        press(shop, "Margherita", R.id.btn_product_plus)
        assertEquals("2", count(shop, "Margherita"))
        // With two units in the cart, the summary starts with the item count and the total.
        assertTrue(shop.findViewById<TextView>(R.id.tv_cart_info).text.startsWith("2 items · 900 "))
        // The server cart for provider 1 then holds Margherita at 2; later steps compare the same
        // map as units are removed.
        waitUntil { serverCart() == mapOf("Margherita" to 2) }

        press(shop, "Margherita", R.id.btn_product_minus)
        waitUntil { serverCart() == mapOf("Margherita" to 1) }
        // The last unit goes only after the confirmation.
        press(shop, "Margherita", R.id.btn_product_minus)
        // Removing the last unit shows exactly one ConfirmationDialog instead of removing the unit
        // at once.
        val confirmation = shop.supportFragmentManager.fragments.filterIsInstance<ConfirmationDialog>().single()
        confirmation.root.findViewById<View>(R.id.btn_accept).performClick()
        waitUntil { serverCart().isEmpty() }
        idle()
        // With the cart empty, the row shows its add button again and the cart bar is hidden.
        assertEquals(View.VISIBLE, product(shop, "Margherita")!!.findViewById<View>(R.id.btn_product_add).visibility)
        assertEquals(View.GONE, shop.findViewById<View>(R.id.ll_cart).visibility)
    }

    @Test
    fun anotherProvidersCartIsEmptiedAfterTheAlert() {
        // A cart with an "Apples" item is stored under key "7" before the shop opens; adding
        // Pepperoni then raises the change-provider alert.
        get<ShopRepository>().setCartList("7", listOf(CartItem("11", "11", "Apples", "1 kg", emptyList(), 1, "150", "2")))
        val shop = openShop()
        press(shop, "Pepperoni", R.id.btn_product_add)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(shop.getString(R.string.change_provider_alert), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Accepting replaces the stored list: under the same key only Pepperoni at 1 remains, and
        // the server's provider-1 cart matches it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Pepperoni" to 1), get<ShopRepository>().getCartList("7").map { it.productName to it.quantity })
        waitUntil { serverCart() == mapOf("Pepperoni" to 1) }
    }

    @Test
    fun propertyFilterLeavesTheProductsThatHaveIt() {
        val shop = openShop()
        assertTrue(shop.menuItem(R.id.action_filter).isVisible)
        shadowOf(shop).clickMenuItem(R.id.action_filter)
        val filter = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks row 1 of the filter list with id 1L, then the positive button applies the filter.
        filter.listView.performItemClick(filter.listView.getChildAt(1), 1, 1L) // "Spicy"
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(product(shop, "Pepperoni") != null)
        assertEquals(null, product(shop, "Margherita"))
        // With the filter applied, only Pepperoni stays and the category chips are hidden.
        assertEquals(View.GONE, shop.findViewById<View>(R.id.rv_category).visibility)
    }

    @Test
    fun productDialogSetsTheQuantity() {
        val shop = openShop()
        product(shop, "Pepperoni")!!.performClick()
        idle()
        // ProductDialogFragment is a child of CatalogFragment, so it is found through the
        // catalog's childFragmentManager.
        val catalog = shop.supportFragmentManager.fragments.filterIsInstance<CatalogFragment>().single()
        val dialog = catalog.childFragmentManager.fragments.filterIsInstance<ProductDialogFragment>().single()
        val root = dialog.requireView()
        assertEquals("Pepperoni", root.findViewById<TextView>(R.id.tv_product_title).text.toString())
        // The dialog opens at quantity 1; two plus clicks and a save make 3.
        assertEquals("1", root.findViewById<TextView>(R.id.tv_quantity).text.toString())
        root.findViewById<View>(R.id.btn_quantity_plus).performClick()
        root.findViewById<View>(R.id.btn_quantity_plus).performClick()
        root.findViewById<View>(R.id.btn_product_save).performClick()
        idle()
        assertEquals("3", count(shop, "Pepperoni"))
        // The summary reflects 3 units, and the server cart for provider 1 reaches the same
        // quantity.
        assertTrue(shop.findViewById<TextView>(R.id.tv_cart_info).text.startsWith("3 items · 1560 "))
        waitUntil { serverCart() == mapOf("Pepperoni" to 3) }
    }

    @Test
    fun providerInfoShowsTheServersProvider() {
        val shop = openShop()
        assertTrue(shop.menuItem(R.id.action_provider_info).isVisible)
        // Opens ProviderInfoDialog, which shows the provider's title and description.
        shadowOf(shop).clickMenuItem(R.id.action_provider_info)
        idle()
        val info = shop.supportFragmentManager.fragments.filterIsInstance<ProviderInfoDialog>().single()
        assertEquals("Pizza Corner", info.root.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("Pizza from the wood oven", info.root.findViewById<TextView>(R.id.tv_description).text.toString())
    }
}
