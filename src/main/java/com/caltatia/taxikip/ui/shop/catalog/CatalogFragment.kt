/*
 * Shows one provider's catalog as a list of section chips above a two-column product grid. The
 * fragment reads and changes the presenter's sectionList, productList and selectedCategoryId.
 * Scrolling the grid switches the chip list between a wrapping flexbox layout and a single
 * horizontal line. When the grid snaps to a product, that product's section becomes the selected
 * chip, and tapping a chip smooth-scrolls the grid to that section's title. Product plus, minus,
 * add and click events from the grid become presenter cart calls, confirmation dialogs or the
 * product dialog. onCreate builds the section adapter and initialises the presenter before
 * onViewCreated sets root and wires the views, so the listeners work only after the view exists.
 */
package com.caltatia.taxikip.ui.shop.catalog

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.CategoryTitle
import com.caltatia.taxikip.data.model.shop.Product
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.model.shop.Section
import com.caltatia.taxikip.data.model.shop.filter.Property
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.ui.base.AdapterKeyAction
import com.caltatia.taxikip.ui.base.recyclerview.BaseItemsAdapter
import com.caltatia.taxikip.ui.base.recyclerview.FlexboxLayoutManagerWrapper
import com.caltatia.taxikip.ui.dialog.confirmation.ConfirmationDialog
import com.caltatia.taxikip.ui.main.provider.list.holder.ProviderCatalogProductViewHolder
import com.caltatia.taxikip.ui.shop.ShopRootActivity
import com.caltatia.taxikip.ui.shop.catalog.list.SectionAdapter
import com.caltatia.taxikip.ui.shop.product.ProductDialogFragment
import com.caltatia.taxikip.util.AnalyticsHelper
import com.caltatia.taxikip.util.business.BusinessUtils
import com.caltatia.taxikip.util.isNotShowing
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.SnapOnScrollListener
import com.caltatia.taxikip.util.ui.UiUtils
import com.caltatia.taxikip.util.ui.getDp
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.JustifyContent
import kotlinx.android.synthetic.main.fragment_shop_catalog.view.*
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

/**
 * Moxy view for CatalogPresenter; the presenter drives the screen through the overridden
 * CatalogView methods below.
 */
class CatalogFragment : MvpAppCompatFragment(R.layout.fragment_shop_catalog), CatalogView {

    /**
     * Assigned in onViewCreated; every listener and view callback reaches its views through it, so
     * using it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var root: View
    /**
     * Number of grid columns; the span lookup gives full-row items this many spans, and the
     * decoration treats span index spanCount - 1 (here 1) as the right-hand column.
     */
    internal val spanCount = 2

    /**
     * Both chip layout managers are built once in onViewCreated and swapped onto rv_category by
     * setLinearLayoutManager instead of being recreated.
     */
    private var layoutManagerFlex: FlexboxLayoutManagerWrapper? = null
    private var layoutManagerLinear: LinearLayoutManager? = null

    private var sectionAdapter: SectionAdapter? = null
    /**
     * Lazy, so BaseItemsAdapter(listener) runs on first use; by then listener, which is declared
     * further down, has been initialised, whereas an eager initialiser would receive null.
     */
    private val catalogAdapter by lazy { BaseItemsAdapter(listener) }
    /**
     * One scroller serves both lists: section taps aim it at a product position and scrollSection
     * aims it at a chip; SNAP_TO_START puts the target at the start of the list.
     */
    private var smoothProductScroller: RecyclerView.SmoothScroller? = null

    /**
     * Kept so that isNotShowing can stop a second product dialog from opening over the first.
     */
    private var dialogProduct: ProductDialogFragment? = null

    /**
     * Sum of dy since the grid last left the top; 0 means a new pass has begun, which also makes
     * the scroll listener recompute topOffset.
     */
    private var mScrolled = 0
    private var topOffset = 0
    /**
     * Last state seen in onScrollStateChanged; onScrolled reads it to tell a real scroll arriving
     * at the top from a plain layout pass.
     */
    private var savedScrollState = 0
    /**
     * True while a chip tap's programmatic grid scroll is running; chip taps are ignored until it
     * goes idle.
     */
    private var isProductListScrollingNow = false
    /**
     * Limits the chip layout switch to once per drag; it is reset whenever the scroll state is
     * anything other than DRAGGING.
     */
    private var isManagerChangedInThisScrollSession = false

    /**
     * Taken from the arguments in onCreate, which throws IllegalArgumentException if it is
     * missing.
     */
    private lateinit var providerId: String

    var confirmationDialog: ConfirmationDialog? = null

    val presenter by moxyPresenter { get<CatalogPresenter>() }

    /**
     * Receives the events of the grid's product view holders and turns them into presenter cart
     * calls or dialogs.
     */
    private val listener = object : ProviderCatalogProductViewHolder.ProductCatalogListener {
        override fun onKeyPressed(product: Product, action: AdapterKeyAction) {
            when (action) {
                AdapterKeyAction.KEY_PLUS -> {
                    presenter.updateQuantity(product, true)
                }
                AdapterKeyAction.KEY_MINUS -> {
                    // A count above 1 is just decreased; at 1 or below the item is deleted only
                    // after the user confirms, so the count never drops to zero silently.
                    if (product.count > 1) {
                        presenter.updateQuantity(product, false)
                    } else {
                        // The isNotShowing check stops repeated taps from stacking dialogs, and
                        // isCancelable = false forces an explicit accept or reject.
                        if (confirmationDialog.isNotShowing()) {
                            confirmationDialog =
                                ConfirmationDialog(
                                    getString(R.string.delete_product_from_cart),
                                    object : ConfirmationDialog.ConfirmActionListener {
                                        override fun onAccept() {
                                            presenter.deleteCartItem(product)
                                            confirmationDialog?.dismiss()
                                        }

                                        override fun onReject() {
                                            confirmationDialog?.dismiss()
                                        }
                                    })
                            confirmationDialog?.isCancelable = false
                            confirmationDialog?.show(requireActivity().supportFragmentManager)
                        }
                    }
                }
                AdapterKeyAction.KEY_ADD -> {

                    // providerId!! throws if the product has no provider. For the same provider as
                    // the order's tariff, an existing cart line is increased or a new one is
                    // inserted; for any other provider, the cart is cleared and the product
                    // inserted only after the user confirms the alert.
                    if (presenter.isSameProvider(product.providerId!!,
                            presenter.order.tariffId)
                    ) {
                        if (presenter.getCartItem(product.productId) != null) {
                            presenter.updateQuantity(product, true)
                        } else {
                            presenter.insertCartItemFromCatalog(product)
                        }
                    } else {
                        val alertDialogBuilder =
                            AlertDialog.Builder(requireContext()).apply {
                                setMessage(requireActivity().getString(R.string.change_provider_alert))
                                setPositiveButton(R.string.dialog_answer_confirm) { _, _ ->
                                    presenter.clearCart(presenter.order.tariffId)
                                    presenter.insertCartItemFromCatalog(product)
                                }
                                setNegativeButton(R.string.dialog_answer_cancel) { dialog, _ ->
                                    dialog.dismiss()
                                }
                            }
                        alertDialogBuilder.create().show()
                    }
                }
            }
        }

        // Symbol for the profile's balance currency, shown with product prices.
        override fun getCurrency(): String {
            return BusinessUtils.getCurrencySymbol(requireActivity(),
                presenter.profile.balanceCurrency)
        }

        override fun isAllowToAddQuantity(product: Product): Boolean =
            presenter.isRemaindersAvailable(product)

        override fun isProductInStock(product: Product): Boolean =
            presenter.isProductInStock(product)

        override fun getProfile(): Profile? {
            return presenter.profile
        }

        // The !! throws NullPointerException if the presenter has no shopProvider when a holder
        // asks for it.
        override fun getProvider(): Provider {
            return presenter.shopProvider!!
        }

        override fun onItemClick(item: IHasId) {
            // Do nothing
        }

        // The dialog gets the product's identifiers plus the tariff id from presenter.tariff, not
        // from the product.
        override fun onClickProduct(product: Product, index: Int) {
            val bundle = Bundle()

            bundle.putString("product_id", product.productId)
            bundle.putString("product_name", product.name)
            bundle.putString("provider_id", product.providerId)
            bundle.putString("section_id", product.sectionId)
            bundle.putString("tariff_id", presenter.tariff.tariffId)
            showProductDialog(product, bundle)
        }
    }

    /**
     * When the grid settles on a position, selects the chip for the section of the product just
     * before it.
     */
    private val snapListener = SnapOnScrollListener(PagerSnapHelper(),
        0,
        true,
        object : SnapOnScrollListener.OnChangeListener {
            override fun onSnapped(position: Int) {
                // Needs at least two sections and position - 1 inside productList. Example: a snap
                // at position 5 reads productList[4]; if that is a Product in section B while A is
                // selected, A is unchecked, B becomes selected, the chip list scrolls to B and B
                // is checked. A non-Product item returns without any change.
                if (position in 1 until presenter.productList.size && presenter.sectionList.size > 1) {
                    val sectionId = when (val item = presenter.productList[position - 1]) {
                        is Product -> {
                            item.sectionId
                        }
                        else -> return
                    }
                    if (sectionId != presenter.selectedCategoryId) {
                        // first throws NoSuchElementException if selectedCategoryId matches no
                        // section, for example while it is still null.
                        presenter.sectionList.first { it.sectionId == presenter.selectedCategoryId }.apply {
                                isChecked = false
                            }.let { section ->
                                sectionAdapter?.updateItem(section)
                            }
                        presenter.selectedCategoryId = sectionId
                        // scrollSection only moves the chips when the linear manager is active; in
                        // flexbox mode all chips are already laid out.
                        scrollSection(presenter.sectionList.indexOfFirst { it.sectionId == presenter.selectedCategoryId })

                        val section = presenter.sectionList.firstOrNull { it.sectionId == presenter.selectedCategoryId } ?: return
                        section.isChecked = true
                        sectionAdapter?.updateItem(section)
                    }
                }
            }
        })

    fun shouldShowFilterButton() = presenter.propertyList.isNotEmpty()

    // Used while the product list scrolls to a tapped section; restores the regular listeners once it stops
    private var onScrollListenerOnSection = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Clearing removes this one-shot listener too, then the regular snap and scroll
                // listeners come back for user scrolling.
                root.rv_products.clearOnScrollListeners()
                isProductListScrollingNow = false
                root.rv_products.addOnScrollListener(snapListener)
                root.rv_products.addOnScrollListener(scrollListener)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            isProductListScrollingNow = true
        }
    }

    // Switches the section list between flexbox and a single line depending on how far the products are scrolled
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            try {
                // False means the grid is at its top and cannot scroll up any further.
                val canScroll = root.rv_products.canScrollVertically(-1)
                if (!canScroll) {
                    // Back at the top after a real scroll (saved state not IDLE), the chips expand
                    // to flexbox once per session and mScrolled restarts from 0.
                    if (!isManagerChangedInThisScrollSession && savedScrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        setLinearLayoutManager(false)
                        isManagerChangedInThisScrollSession = true
                        mScrolled = 0
                    }
                    if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        root.view_shadow.hide()
                    }
                } else {
                    // Threshold chosen at the start of each pass: with fewer than
                    // MAX_CATEGORY_ITEMS sections it is the chip list's measured height, otherwise
                    // getDp(deltaDef). Example: 4 sections in a 300 px tall chip list collapse
                    // into one line once the summed dy passes 300.
                    if (mScrolled == 0) {
                        val size = presenter.sectionList.size

                        topOffset = if (size < MAX_CATEGORY_ITEMS) {
                            root.rv_category.measuredHeight
                        } else {
                            getDp(deltaDef)
                        }
                    }
                    // dy is negative when scrolling up, so the sum can shrink again before
                    // reaching the threshold.
                    mScrolled += dy
                    if (mScrolled > topOffset) {
                        if (!isManagerChangedInThisScrollSession) {
                            setLinearLayoutManager(true)
                            root.view_shadow.show()
                            isManagerChangedInThisScrollSession = true
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // SETTLING or IDLE ends a session, so the next drag may switch the layout again.
            if (newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                isManagerChangedInThisScrollSession = false
            }
            savedScrollState = newState
            // Coming to rest at the top always ends in the expanded flexbox layout, whatever
            // happened during the scroll.
            if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                !root.rv_products.canScrollVertically(-1)) {
                setLinearLayoutManager(false)
                isManagerChangedInThisScrollSession = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val badgeId = arguments?.getString("badge_id")
        val sectionId = arguments?.getString("section_id")
        // A single space is the fallback badge name, not an empty string.
        val badgeName = arguments?.getString("badge_name") ?: " "
        val viewType = arguments?.getString("view_type") ?: VIEW_TYPE_ITEMS
        providerId = arguments?.getString("provider_id") ?: throw IllegalArgumentException("Unknown provider id")
        // The toolbar title is set only when the argument is present and non-empty.
        arguments?.getString("shop_screen_title")
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                setToolbarText(it)
            }
        smoothProductScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
        // Runs before presenter.init, so the section adapter is built around the presenter's
        // sectionList before the presenter fills the screen.
        configAdapters()
        presenter.init(providerId, sectionId, badgeId, badgeName, viewType)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        root = view
        // The horizontal linear manager is the collapsed single line; the flexbox manager wraps
        // chips into rows starting at the left.
        layoutManagerLinear = LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)

        layoutManagerFlex = FlexboxLayoutManagerWrapper(requireContext())
        layoutManagerFlex?.apply {
            justifyContent = JustifyContent.FLEX_START
            flexWrap = FlexWrap.WRAP
        }
        // The chip list starts in the expanded flexbox layout.
        setLinearLayoutManager(false)

        root.rv_category.adapter = sectionAdapter
        root.rv_category.setHasFixedSize(true)
        // Chip spacing: the first chip has no left gap and the last gets a right gap; flexbox mode
        // also adds top and bottom space between rows. Example with 3 sections: position 0 gets
        // left 0, position 1 gets left offset, position 2 gets both left and right offset.
        root.rv_category.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State,
            ) {
                val position = parent.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) return

                val offset =
                    root.context.resources.getDimensionPixelSize(R.dimen.space_small_msx)
                val verticalSpace =
                    root.context.resources.getDimensionPixelSize(R.dimen.space_small_s)
                // Any manager other than LinearLayoutManager counts as flexible, so the vertical
                // gaps follow the current layout mode.
                val isFlexible = root.rv_category.layoutManager !is LinearLayoutManager

                if (isFlexible) {
                    outRect.top = verticalSpace
                    outRect.bottom = verticalSpace
                }

                outRect.left =
                    if (position == 0) 0 else offset

                // The last position comes from presenter.sectionList.size, not the adapter's
                // count, so both must hold the same sections.
                outRect.right =
                    if (position == presenter.sectionList.size - 1) offset else 0

            }
        })

        val layoutManager =
            GridLayoutManager(root.context, spanCount, GridLayoutManager.VERTICAL, false)
        // The listed view types fill all spanCount columns; every other item takes one span,
        // giving two per row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val viewType = catalogAdapter.getItemViewType(position)
                // These view types take the whole row
                return when (viewType) {
                    105, 106 -> {
                        spanCount
                    }
                    203 -> {
                        spanCount
                    }
                    300 -> {
                        spanCount
                    }
                    else -> {
                        1
                    }
                }
            }
        }
        // Makes the scrollbar estimate size in spans instead of items, which matters for the mixed
        // full-width and half-width rows.
        layoutManager.isUsingSpansToEstimateScrollbarDimensions = true

        // Keeps up to 20 off-screen product views for reuse without rebinding.
        root.rv_products.setItemViewCacheSize(20)
        root.rv_products.addOnScrollListener(scrollListener)
        root.rv_products.addOnScrollListener(snapListener)
        root.rv_products.adapter = catalogAdapter
        root.rv_products.layoutManager = layoutManager
        val decoration = object : DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State,
            ) {
                val position = parent.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) return

                val adapter = parent.adapter
                val viewType = adapter?.getItemViewType(position)
                // Column of the item (0 or 1 with two spans), used to widen only the grid's outer
                // edges.
                val spanIndex = layoutManager.spanSizeLookup?.getSpanIndex(position, spanCount)

                val horizontalSpacing =
                    root.context.resources.getDimensionPixelSize(R.dimen.space_small_xs)
                val verticalSpacing =
                    root.context.resources.getDimensionPixelSize(R.dimen.space_medium_ml)

                // The full-width types get space_medium_ml on both sides and space_small_xs above
                // and below. Type 103 gets space_medium_ml on its outer edge and space_small_xs
                // next to the other column: span 0 gets the wide left edge, span 1 the wide right
                // edge. Other types get no offset.
                when (viewType) {
                    105,
                    203,
                    -> {
                        outRect.set(verticalSpacing,
                            horizontalSpacing,
                            verticalSpacing,
                            horizontalSpacing)
                    }
                    103 -> {
                        val startHorizontalSpacing = if (spanIndex != 0) {
                            horizontalSpacing
                        } else {
                            verticalSpacing
                        }

                        val finalHorizontalSpacing = if (spanIndex != (spanCount - 1)) {
                            horizontalSpacing
                        } else {
                            verticalSpacing
                        }

                        outRect.set(startHorizontalSpacing,
                            horizontalSpacing,
                            finalHorizontalSpacing,
                            horizontalSpacing)
                    }
                }
            }

            // Only offsets are applied, no divider is drawn
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            }
        }

        root.rv_products.addItemDecoration(decoration)

        val isProviderMainMode =
            (requireActivity() as ShopRootActivity).isProviderMainMode

        if (isProviderMainMode) {
            presenter.sectionList.size
        }

        // Zero or one section leaves nothing to choose, so the chip list is hidden;
        // showSectionList applies the same rule again when data arrives.
        root.rv_category.visibility =
            if (presenter.sectionList.size <= 1) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    override fun pushFirebaseEvent(itemId: String, argument: Map<String, String>) {
        // Forwards a presenter event and its parameters to AnalyticsHelper with the activity as
        // context.
        AnalyticsHelper.pushEvent(requireActivity(), itemId, argument)
    }

    fun setLinearLayoutManager(linear: Boolean) {

        // The same two manager instances are reused, so switching keeps no per-mode state beyond
        // the manager itself.
        root.rv_category.layoutManager = if (linear) layoutManagerLinear else layoutManagerFlex

        // Rebinds every chip so items are laid out again and measured under the new manager.
        sectionAdapter?.notifyDataSetChanged()
    }

    fun applyFilter(selectedTypeList: List<Property>) {
        // Filtering is left to the presenter, which passes the chosen properties to
        // prepareFilteredProductList.
        presenter.prepareFilteredProductList(selectedTypeList)
    }

    override fun showFilterButton(filterExist: Boolean) {
        (activity as? ShopRootActivity)?.showFilterButton(filterExist)
    }

    override fun showSectionList(sectionList: List<Section>, products: List<IHasId>) {
        val isNeedShowSectionList: Boolean = sectionList.size > 1

        root.rv_category.visibility =
            if (isNeedShowSectionList) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // The adapter is updated only when the chips will be visible; with one section it keeps
        // its previous items.
        if (isNeedShowSectionList) {
            sectionAdapter?.setItems(sectionList)
        }

        // && binds tighter than ||: an error shows when there are no products, or when a category
        // is already selected and no sections came back.
        if (products.isEmpty() || presenter.selectedCategoryId != null && sectionList.isEmpty()) {
            showScreenState(ScreenState.Error(getString(R.string.empty_list)))
            return
        }

        // Each new list resets the selection to the first section, and an empty section list also
        // ends in the empty-list error.
        if (sectionList.isNotEmpty()) {
            presenter.selectedCategoryId = sectionList[0].sectionId
        } else {
            showScreenState(ScreenState.Error(getString(R.string.empty_list)))
            return
        }

        catalogAdapter.setItem(products)

        // Shows the grid again, since an earlier Error state may have hidden it.
        root.rv_products.show()
    }

    override fun showUpdatedProduct(product: Product) {
        // The row is found by equality in presenter.productList, then the activity refreshes its
        // cart state.
        val index = presenter.productList.indexOf(product)
        catalogAdapter.notifyItemChanged(index)

        (activity as? ShopRootActivity)?.checkCart("")
    }

    override fun showProviderId(providerId: String) {
        (activity as? ShopRootActivity)?.updateAppBarState(providerId)
    }

    override fun setToolbarText(text: String) {
        (activity as? ShopRootActivity)?.setToolbarText(text.trim())
    }

    /**
     * Section tap handler. It is ignored with a single section, when the tapped chip is already
     * selected, or while a programmatic grid scroll is running.
     */
    private fun configAdapters() {
        sectionAdapter = SectionAdapter(requireContext(),
            presenter.sectionList,
            { section ->
                if (presenter.sectionList.size > 1 && section.sectionId != presenter.selectedCategoryId && !isProductListScrollingNow) {
                    val manager = root.rv_category.layoutManager
                    if (manager is LinearLayoutManager) {
                        val indexInSectionList = presenter.sectionList.indexOf(section)
                        val view = manager.findViewByPosition(indexInSectionList)
                        view?.let {
                            val index = requireView().rv_category.getChildAdapterPosition(it)
                            // Center the tapped section in the list
                            val offset: Int =
                                (requireView().rv_category.width / 2) - (it.width / 2)
                            manager.isSmoothScrollbarEnabled = true

                            manager.scrollToPositionWithOffset(
                                index,
                                offset
                            )
                        }

                        // The shadow is shown whenever a chip other than the first is selected in
                        // the single-line layout.
                        requireView().view_shadow.visibility =
                            if (indexInSectionList != 0) View.VISIBLE else View.GONE
                    }
                    // The section title is found by equality with a newly built CategoryTitle of
                    // the same id and name; the index is -1 when nothing matches.
                    val index = presenter.productList.indexOf(
                        CategoryTitle(
                            section.sectionId,
                            section.name
                        )
                    )

                    // Targets past index 1 collapse the chips to one line, while a title at index
                    // 0 or 1 keeps them expanded. Example: a title at 7 gives linear, a title at 0
                    // gives flexbox.
                    setLinearLayoutManager(index > 1)

                    // The regular listeners come off during the programmatic scroll so snapping
                    // cannot change the selection midway; onScrollListenerOnSection restores them
                    // at IDLE.
                    root.rv_products.clearOnScrollListeners()
                    root.rv_products.addOnScrollListener(onScrollListenerOnSection)
                    smoothProductScroller?.targetPosition = index
                    root.rv_products.layoutManager?.startSmoothScroll(smoothProductScroller)

                    // The previously selected chip is cleared before the id changes, since
                    // makeNoSelected looks it up by the old selectedCategoryId.
                    if (presenter.selectedCategoryId != section.sectionId) {
                        sectionAdapter?.makeNoSelected(presenter.sectionList.indexOfFirst { it.sectionId == presenter.selectedCategoryId })

                        presenter.selectedCategoryId = section.sectionId

                        section.isChecked = true
                        sectionAdapter?.updateItem(section)
                    }
                }
            })
    }

    private fun showProductDialog(product: Product, bundle: Bundle) {
        if (dialogProduct.isNotShowing()) {
            dialogProduct = ProductDialogFragment.createInstance(bundle, object : ProductDialogFragment.OnProductUpdatedListener {
                    // After the dialog changes the cart: with exactly one cart entry and
                    // findCutlery returning non-null for the tariff, the whole cart is cleared;
                    // otherwise the re-read list is stored back with setCartList.
                    override fun onUpdatedProduct(deleted: Boolean, count: Int) {
                        val list = presenter.getCartList(presenter.tariff.tariffId)
                        if (list.size == 1 && presenter.findCutlery(presenter.tariff.tariffId) != null) {
                            presenter.clearCart(presenter.tariff.tariffId)
                        } else {
                            presenter.setCartList(list.toMutableList())
                        }

                        // Every grid row for this product is updated with its count from the cart
                        // and rebound, then the whole list is resubmitted to the adapter.
                        for ((index, value) in presenter.productList.withIndex()) {
                            if (value is Product && value.productId == product.productId) {
                                value.count = presenter.getProductCount(value.productId)

                                catalogAdapter.notifyItemChanged(index)
                            }
                        }

                        catalogAdapter.submitList(presenter.productList)
                    }

                    override fun onDialogDismiss() {
                        (activity as ShopRootActivity).checkCart("")
                    }
                })
            dialogProduct?.show(childFragmentManager)
        }
    }

    override fun onResume() {
        super.onResume()

        (activity as ShopRootActivity).checkCart("")

        updateCountAfterBack()

        // isCartScreenWasStarted is a one-shot flag on the activity and is reset here once seen.
        if ((activity as ShopRootActivity).isCartScreenWasStarted) {
            (activity as ShopRootActivity).isCartScreenWasStarted = false
        }

        presenter.checkToolbarText()
    }

    /**
     * An empty cart sets every Product count to 0; otherwise each product takes its cart count, or
     * DEFAULT_QUANTITY when it has no cart line. A full rebind follows.
     */
    private fun updateCountAfterBack() {
        val cart = presenter.getCartList(presenter.tariff.tariffId)

        val hasNothingToShow = cart.isEmpty()

        for ((index, value) in presenter.productList.withIndex()) {
            if (hasNothingToShow && value is Product) {
                value.count = 0
            } else if (value is Product) {

                presenter.getCartItem(value.productId)?.let {
                    (presenter.productList[index] as Product).count =
                        presenter.getProductCount(it.productId)
                } ?: kotlin.run {
                    value.count = DEFAULT_QUANTITY
                }
            }
        }

        catalogAdapter.notifyDataSetChanged()
    }

    override fun showScreenState(screenState: ScreenState) {
        // Does nothing unless the fragment is attached to a ShopRootActivity.
        val activity = activity as? ShopRootActivity ?: return
        // The fullscreen overlay is driven by the state keys "LOADING", "HIDDEN" and "WARNING"
        // passed to UiUtils.changeFullscreenDialogState.
        val dialogFullscreen: View = root.fullscreen_dialog

        when (screenState) {
            is ScreenState.Loading -> {
                UiUtils.hideKeyboard(activity, null)
                UiUtils.changeFullscreenDialogState(dialogFullscreen, "LOADING")
            }
            is ScreenState.Warning -> {
                UiUtils.showSnackBar(screenState.errorMessage, activity)
                UiUtils.changeFullscreenDialogState(dialogFullscreen, "HIDDEN")
            }
            is ScreenState.Error -> {
                // Error hides the shadow and both lists so only the overlay message and icon
                // remain.
                root.view_shadow.hide()
                root.rv_category.hide()
                root.rv_products.hide()
                UiUtils.changeFullscreenDialogState(dialogFullscreen,
                    "WARNING",
                    errorMessage = screenState.errorMessage,
                    errorIcon = screenState.resource)
            }
            else -> {
                UiUtils.changeFullscreenDialogState(dialogFullscreen, "HIDDEN")
            }
        }
    }

    private fun scrollSection(position: Int) {
        // In flexbox mode this returns at once; otherwise it reuses the shared smooth scroller
        // aimed at the chip position.
        val manager =
            root.rv_category.layoutManager as? LinearLayoutManager ?: return

        smoothProductScroller?.targetPosition = position
        manager.startSmoothScroll(smoothProductScroller)
    }

    companion object {
        /**
         * Passed through getDp to get the collapse threshold when there are MAX_CATEGORY_ITEMS or
         * more sections.
         */
        private const val deltaDef = 48
        private const val VIEW_TYPE_ITEMS = "items"
        /**
         * Count given to products that have no cart line.
         */
        private const val DEFAULT_QUANTITY = 0
        /**
         * Section count from which the collapse threshold stops following the chip list's height.
         */
        private const val MAX_CATEGORY_ITEMS = 10
    }
}
