/*
 * Shows a RecyclerView list of tariffs, each bound to item_tariff_small. Placeholder (fake)
 * tariffs get a shimmer, the selected tariff gets a frame and bold text, the icon is loaded with
 * Glide, and the price text is built from spans. The adapter keeps its own copies of the tariffs,
 * and setItem diffs the old copies against the new list before replacing them. Colors, text sizes
 * and the "from" string are read once in the Context constructor; the no-arg constructor leaves
 * them at zero or empty. Clicks go to TariffSelectedListener, whose address list also decides the
 * price prefix.
 */
package com.caltatia.taxikip.ui.main.taxi.list

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StrikethroughSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.model.tariff.Tariff.Companion.TARIFF_TYPE_FAKE
import com.caltatia.taxikip.ui.main.taxi.list.diff.TariffDiffCallback
import com.caltatia.taxikip.util.GlideApp
import com.caltatia.taxikip.util.ui.getColorFromAttr
import com.caltatia.taxikip.util.ui.getDrawableCompat
import com.bumptech.glide.request.target.ViewTarget
import kotlinx.android.synthetic.main.item_tariff_small.view.*

class TariffAdapter() : RecyclerView.Adapter<TariffAdapter.TariffViewHolder>() {

    // Holds copies rather than the caller's objects, so changes the caller makes to its tariffs
    // stay visible as differences in the next setItem diff.
    private var tariffList = mutableListOf<Tariff>()
    private var listener: TariffSelectedListener? = null

    // Colors and text sizes stay 0 unless the Context constructor ran.
    private var primaryColor: Int = 0
    private var secondaryColor: Int = 0
    private var strokeSecondaryColor: Int = 0

    // Price prefix used only when the listener reports exactly one address.
    private var fromPrice = ""
    private var textSizeSmall: Int = 0
    private var textSizeDefault: Int = 0
    // Tariff types that never show an estimated price
    private val dontShowPredvPrice = arrayOf(
        Tariff.TARIFF_TYPE_SHOP,
        Tariff.TARIFF_TYPE_LINK,
        Tariff.TARIFF_TYPE_QUANTITATIVE,
        Tariff.TARIFF_TYPE_BOAT
    )
    private var shimmerBackground: Drawable? = null
    // Appended after every shown price; while it is empty, prices show without a unit.
    var currency = ""

    constructor(context: Context, tariffList: MutableList<Tariff>, listener: TariffSelectedListener) : this() {
        this.listener = listener
        // Each tariff goes through its own copy(), for the same reason as in setItem.
        this.tariffList = tariffList.mapTo(mutableListOf()) { it.copy() }
        primaryColor = context.getColorFromAttr(R.attr.content_text)
        secondaryColor = context.getColorFromAttr(R.attr.content_stroke)
        strokeSecondaryColor = context.getColorFromAttr(R.attr.content_stroke2)

        fromPrice = context.getString(R.string.from_sum)
        textSizeSmall = context.resources.getDimensionPixelSize(R.dimen.font_size_small)
        textSizeDefault = context.resources.getDimensionPixelSize(R.dimen.font_size_medium)
        shimmerBackground = context.getDrawableCompat(R.drawable.bg_shimmer)
    }


    // Diffs the current list against the new one with move detection off, then keeps copies of the
    // new tariffs, so later changes to them are seen by the next diff.
    fun setItem(tariffList: List<Tariff>) {
        val diffCallback = TariffDiffCallback(this.tariffList, tariffList)
        val diffResult = DiffUtil.calculateDiff(diffCallback, false)
        // Updates are dispatched before tariffList is replaced. Rebinding happens on a later
        // layout pass, when onBindViewHolder already reads the new copies.
        diffResult.dispatchUpdatesTo(this)
        this.tariffList = tariffList.mapTo(mutableListOf()) { it.copy() }
    }

    interface TariffSelectedListener {
        /**
         * Only the size of the list is checked. Null, or any size other than 1, means no "from"
         * prefix.
         */
        fun addressList(): List<Address>?
        fun onTariffSelected(tariff: Tariff)
    }

    inner class TariffViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Fake tariffs only start the shimmer, so they keep whatever selection styling the
         * recycled view last had. Real tariffs clear backgrounds and apply the selected or
         * unselected style. Price and icon are set in both cases, and a click on any row, fake
         * ones included, reports the tariff.
         */
        fun bind(tariff: Tariff) {
            with(itemView) {

                if (tariff.tariffType == TARIFF_TYPE_FAKE) {
                    shimmer.startShimmerAnimation()
                } else {
                    shimmer.stopShimmerAnimation()
                    // Removes backgrounds left on a recycled view.
                    cost_container?.background = null
                    tv_name?.background = null
                    // INVISIBLE rather than GONE keeps the info icon's space, so the row layout
                    // does not shift when the selection changes.
                    iv_info?.visibility = if (tariff.isSelected) View.VISIBLE else View.INVISIBLE
                    if (tariff.isSelected) {
                        shimmer?.background = context.getDrawableCompat(R.drawable.frame)
                        tv_name?.setTypeface(null, Typeface.BOLD)
                        tv_name?.setTextColor(primaryColor)

                        tv_cost?.setTypeface(Typeface.DEFAULT_BOLD)
                        tv_cost?.setTextColor(primaryColor)
                    } else {
                        shimmer?.background = null
                        tv_name?.setTypeface(null, Typeface.NORMAL)
                        tv_name?.setTextColor(secondaryColor)
                        tv_cost?.setTypeface(null, Typeface.NORMAL)
                        tv_cost?.setTextColor(secondaryColor)
                    }
                }

                showDiscountValue(tariff, this@TariffViewHolder)
                showTariff(tariff, this@TariffViewHolder)

                setOnClickListener { listener?.onTariffSelected(tariff) }
            }
        }
    }

    // The icon is picked in this order: fake tariff gives placeholder_tariff, an empty icon string
    // gives placeholder, otherwise the string is parsed as a URI. A failed load falls back to
    // placeholder. The returned Glide target is not used by bind.
    private fun showTariff(tariff: Tariff, holder: TariffViewHolder): ViewTarget<ImageView, Drawable> {
        with(holder.itemView) {
            tv_name.text = tariff.name

            val tariffIcon: Any?

            if (tariff.tariffType == TARIFF_TYPE_FAKE) {
                tariffIcon = context.getDrawableCompat(R.drawable.placeholder_tariff)
            } else if (tariff.tariffIcon.isEmpty()) {
                tariffIcon = context.getDrawableCompat(R.drawable.placeholder)
            } else {
                tariffIcon = Uri.parse(tariff.tariffIcon)
            }
            return GlideApp.with(context)
                .load(tariffIcon)
                .error(R.drawable.placeholder)
                .into(iv_logo)
        }
    }

    // Sets the layout and price text for each case. A hidden-price type gets no cost container and
    // a two-line centered name. A real tariff still waiting for its price gets a progress bar and
    // a one-line centered name. A fake tariff, or one with a price, gets a one-line name aligned
    // to the top.
    private fun showDiscountValue(tariff: Tariff, holder: TariffViewHolder) {

        with(holder.itemView) {

            val costValue = tariff.predvPrice ?: ""
            val showPrice = !dontShowPredvPrice.contains(tariff.tariffType)

            cost_container.visibility = if (showPrice) View.VISIBLE else View.GONE

            // The progress bar shows only while a price that should be shown has not arrived, and
            // never for fake tariffs.
            progress.visibility = if (showPrice && costValue.isEmpty() && tariff.tariffType != TARIFF_TYPE_FAKE) View.VISIBLE else View.GONE

            val nameTextViewIs1Line = (costValue.isEmpty() && tariff.tariffType != TARIFF_TYPE_FAKE)

            if (nameTextViewIs1Line or dontShowPredvPrice.contains(tariff.tariffType)) {
                // Progress visible gives 1 line; a hidden-price type, whose progress is GONE,
                // gives 2.
                tv_name.minLines = if (progress.visibility == View.VISIBLE) 1 else 2
                tv_name.maxLines = if (progress.visibility == View.VISIBLE) 1 else 2
                tv_name?.gravity = Gravity.CENTER
            } else {
                tv_name?.minLines = 1
                tv_name?.maxLines = 1
                tv_name?.gravity = Gravity.TOP
                tv_cost?.gravity = Gravity.TOP
            }

            // For hidden-price types tv_cost is left unchanged.
            if (!dontShowPredvPrice.contains(tariff.tariffType)) {

                if (costValue.isNotEmpty()) {

                    val singleAddress = listener?.addressList()?.size == 1
                    // The prefix is chosen in order. A single address gives "from " even for
                    // non-fixed tariffs, a non-fixed tariff gives "~", and a fixed one gives none.
                    val prefix = if (singleAddress) "$fromPrice " else if (!tariff.isFix) "~" else ""
                    // A price equal to the no-discount cost means there is no discount, so the
                    // whole text is at the default size. For example, "~150 " plus the currency.
                    val text = if (costValue == tariff.summaryCostNoDiscount) {
                        SpannableString(prefix + costValue + " $currency").apply {
                            setSpan(
                                AbsoluteSizeSpan(textSizeDefault),
                                0,
                                length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                        }
                    } else {
                        // A selected row gets the prefix, price, currency and a trailing space,
                        // followed by the old price. An unselected row shows only the bare price
                        // and " currency", with no prefix and no old price.
                        val discountedPrice = if (tariff.isSelected) {
                            "$prefix$costValue$currency "
                        } else {
                            costValue
                        }
                        SpannableString(if (tariff.isSelected) discountedPrice + "${tariff.summaryCostNoDiscount}$currency" else discountedPrice + " $currency").apply {
                            // Example with prefix "~", cost "120", currency "c" and old cost
                            // "150": the text is "~120c 150c". discountedPrice has length 6, so
                            // chars 6..10 ("150c") are small and struck through.
                            if (tariff.isSelected) {
                                // The old price, from the end of discountedPrice to the end of the
                                // text, is small and struck through.
                                setSpan(
                                    AbsoluteSizeSpan(textSizeSmall),
                                    discountedPrice.length,
                                    length,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                )
                                setSpan(
                                    StrikethroughSpan(),
                                    discountedPrice.length,
                                    length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                            // Covers the first (costValue + " " + currency).length characters. In
                            // the example above that is 5, which is "~120c".
                            setSpan(
                                AbsoluteSizeSpan(textSizeDefault),
                                0,
                                (costValue + " $currency").length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                        }
                    }
                    tv_cost.text = text
                } else {
                    // Cleared so a recycled view does not keep another tariff's price.
                    tv_cost.text = ""
                }
            }
        }
    }

    override fun getItemCount(): Int = tariffList.size

    override fun onBindViewHolder(holder: TariffViewHolder, position: Int) =
        holder.bind(tariffList[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TariffViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tariff_small, parent, false)

        return TariffViewHolder(view)
    }

}
