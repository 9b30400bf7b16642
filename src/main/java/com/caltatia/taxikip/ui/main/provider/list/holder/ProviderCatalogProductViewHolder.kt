/*
 * Fills one catalog cell from a Product, taking the currency, the enabled state of the add and
 * plus buttons and all click handling from the listener that bindClickListener stores. bind reads
 * that listener when it runs, so bindClickListener must be called before bind or the price loses
 * its currency and both buttons come out disabled. Taps go out as onKeyPressed with an
 * AdapterKeyAction, or as onClickProduct with the cell's adapter position.
 */
package com.caltatia.taxikip.ui.main.provider.list.holder

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.Product
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.ui.base.AdapterKeyAction
import com.caltatia.taxikip.ui.base.recyclerview.BaseViewHolder
import com.caltatia.taxikip.ui.base.recyclerview.OnItemClickListener
import com.caltatia.taxikip.util.GlideApp
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show

/**
 * A product cell of the catalog grid: picture, name, price, and either an add button (nothing in
 * the cart yet) or minus, count and plus. Without a ProductCatalogListener the buttons do nothing.
 */
class ProviderCatalogProductViewHolder(itemView: View) : BaseViewHolder<Product>(itemView) {

    /**
     * Stays null unless bindClickListener receives a ProductCatalogListener; every listener call
     * in bind is then skipped.
     */
    private var listener: ProductCatalogListener? = null

    override fun bind(data: IHasId) {
        val product = data as Product

        GlideApp.with(itemView.context)
            .load(product.image)
            .placeholder(R.drawable.shop_product_image_placeholder)
            .into(itemView.findViewById<ImageView>(R.id.iv_product_image))
        itemView.findViewById<TextView>(R.id.tv_product_name).text = product.name
        // trim drops the trailing space left when there is no listener or currency: price 120 with
        // no currency shows "120", not "120 ".
        itemView.findViewById<TextView>(R.id.tv_product_price).text =
            "${product.price} ${listener?.getCurrency() ?: ""}".trim()

        val add = itemView.findViewById<Button>(R.id.btn_product_add)
        val minus = itemView.findViewById<Button>(R.id.btn_product_minus)
        val count = itemView.findViewById<TextView>(R.id.tv_product_count)
        val plus = itemView.findViewById<Button>(R.id.btn_product_plus)
        // Set even when the count is hidden, so the text is already right when the stepper
        // appears.
        count.text = "${product.count}"
        // The count alone picks the layout: 0 or less shows only add; 1 or more shows minus, count
        // and plus.
        if (product.count > 0) {
            add.hide()
            minus.show()
            count.show()
            plus.show()
        } else {
            add.show()
            minus.hide()
            count.hide()
            plus.hide()
        }
        // Comparing with true turns a missing listener into false, so both buttons are disabled
        // rather than left in an older state.
        add.isEnabled = listener?.isProductInStock(product) == true
        plus.isEnabled = listener?.isAllowToAddQuantity(product) == true

        add.setOnClickListener { listener?.onKeyPressed(product, AdapterKeyAction.KEY_ADD) }
        minus.setOnClickListener { listener?.onKeyPressed(product, AdapterKeyAction.KEY_MINUS) }
        plus.setOnClickListener { listener?.onKeyPressed(product, AdapterKeyAction.KEY_PLUS) }
        // bindingAdapterPosition is read at click time, so a cell moved after binding reports its
        // current position.
        itemView.setOnClickListener { listener?.onClickProduct(product, bindingAdapterPosition) }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // The safe cast leaves the listener null for any other OnItemClickListener type instead of
        // throwing.
        this.listener = listener as? ProductCatalogListener
    }

    interface ProductCatalogListener : OnItemClickListener {
        fun onKeyPressed(product: Product, action: AdapterKeyAction)

        fun getCurrency(): String

        fun isAllowToAddQuantity(product: Product): Boolean

        fun isProductInStock(product: Product): Boolean

        fun getProfile(): Profile?

        fun getProvider(): Provider

        fun onClickProduct(product: Product, index: Int)
    }
}
