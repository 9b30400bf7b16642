/*
 * Shows one product in a dialog and lets the user set how many of it the cart of a tariff should
 * hold. setupDialog reads the product and its current cart count from ShopRepository. It wires
 * minus and plus buttons that change count and redraw through the local showCount. saveCount then
 * writes the result back into the cart. The listener given to createInstance hears the new count
 * on save and is told of every dismissal, whether or not anything was saved.
 */
package com.caltatia.taxikip.ui.shop.product

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.model.shop.Product
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.util.GlideApp
import com.caltatia.taxikip.util.business.BusinessUtils
import org.koin.android.ext.android.inject

/**
 * One product of the catalog with the quantity to have in the cart of "tariff_id": it starts at
 * the cart's count (1 when the product is not in the cart) and is stored on the button; the
 * listener then hears of it.
 */
class ProductDialogFragment : BaseDialog() {

    private val shopRepository: ShopRepository by inject()
    private val profileRepository: ProfileRepository by inject()

    private var onProductUpdatedListener: OnProductUpdatedListener? = null
    /**
     * The quantity on screen; it is set in setupDialog and changed afterwards only by the buttons.
     */
    private var count = 0

    companion object {
        fun createInstance(bundle: Bundle, listener: OnProductUpdatedListener): ProductDialogFragment =
            ProductDialogFragment().apply {
                arguments = bundle
                onProductUpdatedListener = listener
            }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_product, null)
        dialog.setContentView(root)

        val args = requireArguments()
        // The title comes straight from the arguments, so it is filled in even when the product
        // lookup fails.
        root.findViewById<TextView>(R.id.tv_product_title).text = args.getString("product_name")
        // If the product is not in the repository's list, setup stops here with only the title
        // filled in.
        val product = shopRepository.products.firstOrNull { it.productId == args.getString("product_id") } ?: return
        val tariffId = args.getString("tariff_id") ?: ""
        // Adds up the quantities of every cart line for this product; for example, lines of 2 and
        // 3 give 5.
        val inCart = shopRepository.getCartList(tariffId).filter { it.productId == product.productId }.sumOf { it.quantity }
        count = if (inCart > 0) inCart else 1

        GlideApp.with(requireContext())
            .load(product.image)
            .placeholder(R.drawable.shop_product_image_placeholder)
            .into(root.findViewById<ImageView>(R.id.iv_product_photo))
        root.findViewById<TextView>(R.id.tv_product_cost).text =
            "${product.price} ${BusinessUtils.getCurrencySymbol(requireContext(), profileRepository.profile.balanceCurrency)}"

        val minus = root.findViewById<Button>(R.id.btn_quantity_minus)
        val plus = root.findViewById<Button>(R.id.btn_quantity_plus)
        val save = root.findViewById<Button>(R.id.btn_product_save)
        // null means no limit, so plus then stays enabled.
        val remainder = shopRepository.getRemainder(product.productId)
        // A product already in the cart can go down to 0, which takes it out.
        fun showCount() {
            root.findViewById<TextView>(R.id.tv_quantity).text = "$count"
            // For example, with 2 already in the cart, minus works down to 0; a product new to the
            // cart stops at 1.
            minus.isEnabled = count > if (inCart > 0) 0 else 1
            // For example, a remainder of 3 disables plus once the count reaches 3.
            plus.isEnabled = remainder == null || count < remainder
            // The save label follows the count: 0 removes the product, a product already in the
            // cart is updated, otherwise it is added.
            save.setText(when {
                count == 0 -> R.string.product_remove_from_cart
                inCart > 0 -> R.string.product_update_cart
                else -> R.string.product_add_to_cart
            })
        }
        showCount()
        minus.setOnClickListener { count -= 1; showCount() }
        plus.setOnClickListener { count += 1; showCount() }
        save.setOnClickListener { saveCount(product, tariffId) }
    }

    private fun saveCount(product: Product, tariffId: String) {
        val cart = shopRepository.getCartList(tariffId).toMutableList()
        val item = cart.firstOrNull { it.productId == product.productId }
        when {
            count == 0 -> cart.remove(item)
            // An existing line takes the new count as its quantity.
            item != null -> item.quantity = count
            else -> cart.add(CartItem(product.productId, product.typeId, product.name, "", emptyList(), count,
                product.price, product.providerId ?: requireArguments().getString("provider_id") ?: ""))
        }
        // The whole edited list is written back for this tariff before the listener hears of the
        // change.
        shopRepository.setCartList(tariffId, cart)
        // deleted is true exactly when the count was 0.
        onProductUpdatedListener?.onUpdatedProduct(count == 0, count)
        // dismiss leads to onDismiss, so the listener gets onDialogDismiss after onUpdatedProduct.
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether or not anything was saved.
        onProductUpdatedListener?.onDialogDismiss()
    }

    interface OnProductUpdatedListener {
        fun onUpdatedProduct(deleted: Boolean, count: Int)

        fun onDialogDismiss()
    }
}
