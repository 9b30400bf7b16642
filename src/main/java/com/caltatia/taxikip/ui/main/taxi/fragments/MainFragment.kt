/*
 * Runs the taxi home screen: a map with a bottom sheet that holds tariff groups, tariff cards, the
 * pickup and destination block, and order extras (comment, passenger, car filter, pre-order time,
 * wishes). Clicks, touches and dialog results go to MainPresenter, and the presenter calls back
 * through the MainView overrides (showTariff, showAddressList, showOrder, showProfile and others)
 * to redraw the views. Map events arrive through the MapFactory.MapFragmentCallback overrides such
 * as onReverseRequest, onMapChangedState and onPolygonDetect. The fragment keeps its own working
 * route in addressList: showAddressList replaces it, dialog callbacks edit it in place, and the
 * result goes back through presenter.updateAddresses. One layout serves two modes, chosen by
 * isFirstStep: a first-step address picker and the normal tariff sheet. The sheet's peek height is
 * measured after layout passes, and the map receives the same value as its offset.
 */
package com.caltatia.taxikip.ui.main.taxi.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.PreferencesHelper
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.CarModel
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.Passenger
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.map_objects.OnMapAttachable
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.model.tariff.TariffGroup
import com.caltatia.taxikip.data.model.tariff.TariffOption
import com.caltatia.taxikip.data.model.tenant.City
import com.caltatia.taxikip.data.network.RequestStatusListener
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.ui.base.recyclerview.BaseItemsAdapter
import com.caltatia.taxikip.ui.base.recyclerview.OnItemClickListener
import com.caltatia.taxikip.ui.boats.BoatsOrderActivity
import com.caltatia.taxikip.ui.dialog.OpenTariffLinkDialog
import com.caltatia.taxikip.ui.dialog.address_selection.AddressSelectionDialog
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteDialog
import com.caltatia.taxikip.ui.dialog.boats_package.filter.BoatFilterDialog
import com.caltatia.taxikip.ui.dialog.boats_package.pier.PierInfoDialog
import com.caltatia.taxikip.ui.dialog.carfilter.CarFilterDialog
import com.caltatia.taxikip.ui.dialog.confirmation.ConfirmationDialog
import com.caltatia.taxikip.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.caltatia.taxikip.ui.dialog.order_comment.OrderCommentDialog
import com.caltatia.taxikip.ui.dialog.passenger.SelectPassengerDialog
import com.caltatia.taxikip.ui.dialog.price_offer.PriceOfferDialog
import com.caltatia.taxikip.ui.dialog.quantity_selection.QuantitySelectionDialog
import com.caltatia.taxikip.ui.dialog.warning.WarningDialog
import com.caltatia.taxikip.ui.dialog.wishes.OrderWishesDialog
import com.caltatia.taxikip.ui.login.LoginActivity
import com.caltatia.taxikip.ui.main.taxi.MainTaxiActivity
import com.caltatia.taxikip.ui.main.taxi.list.ChooseDestinationButton
import com.caltatia.taxikip.ui.main.taxi.list.TariffAdapter
import com.caltatia.taxikip.ui.main.taxi.list.TariffGroupAdapter
import com.caltatia.taxikip.ui.main.taxi.step_creation.StepOrderActivity
import com.caltatia.taxikip.ui.map.MapActivity
import com.caltatia.taxikip.ui.other.maps.MapController
import com.caltatia.taxikip.ui.other.maps.MapFactory
import com.caltatia.taxikip.ui.payment.PaymentDialog
import com.caltatia.taxikip.ui.shop.ShopRootActivity
import com.caltatia.taxikip.ui.tracking.TrackingActivity
import com.caltatia.taxikip.ui.view.behavior.LockableBottomSheetBehavior
import com.caltatia.taxikip.util.DateTimeListener
import com.caltatia.taxikip.util.DateUtils
import com.caltatia.taxikip.util.GlideApp
import com.caltatia.taxikip.util.RoundUtils
import com.caltatia.taxikip.util.business.BusinessUtils
import com.caltatia.taxikip.util.isNotShowing
import com.caltatia.taxikip.util.runnable
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.CenterSmoothScroller
import com.caltatia.taxikip.util.ui.UiUtils
import com.caltatia.taxikip.util.ui.getColorFromAttr
import com.caltatia.taxikip.util.ui.getDp
import com.caltatia.taxikip.util.ui.getDrawableCompat
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

// Click listener that ignores clicks coming faster than debounceTime
private inline fun View.onClick(debounceTime: Long = 400L, crossinline action: (View) -> Unit) {
    // Each call installs a new listener object, so lastClickTime is kept per view and is updated
    // only by accepted clicks. With the default 400 ms, a tap at 1000 ms runs the action and a tap
    // at 1300 ms is dropped. A tap at 1450 ms runs, because it comes 450 ms after the last
    // accepted click, not after the dropped one.
    setOnClickListener(object : View.OnClickListener {
        private var lastClickTime = 0L

        override fun onClick(v: View) {
            // lastClickTime starts at 0 and elapsedRealtime counts from boot, so the first tap on
            // a view normally passes.
            if (SystemClock.elapsedRealtime() - lastClickTime < debounceTime) {
                return
            }
            lastClickTime = SystemClock.elapsedRealtime()
            action(v)
        }
    })
}

/**
 * Implements MainView so the presenter can drive the screen, and MapFactory.MapFragmentCallback so
 * the map fragment created in restartMap can report positions, states, cities and taps back here.
 */
class MainFragment : MvpAppCompatFragment(R.layout.fragment_main), MapFactory.MapFragmentCallback, MainView {

    private val preferencesHelper: PreferencesHelper by inject()
    private var commentDialog: OrderCommentDialog? = null

    /**
     * Moxy's moxyPresenter delegate builds the presenter from the instance that Koin provides;
     * every view callback below reads and writes presenter state such as tariff, order, profile
     * and tariffList.
     */
    val presenter: MainPresenter by moxyPresenter { get<MainPresenter>() }

    /**
     * Time of the last accepted action-button click, in elapsedRealtime milliseconds. The action
     * button rejects any click within 1000 ms of it, and this includes clicks made through
     * performClick from the tariff list.
     */
    private var onMainScreenActionClickTimer: Long = 0
    private var passengerDialog: SelectPassengerDialog? = null
    private var wishesDialog: OrderWishesDialog? = null
    internal var tariffGroupAdapter: TariffGroupAdapter? = null
    private var tariffAdapter: TariffAdapter? = null
    internal var mapController: MapController? = null
    /**
     * True while the first-step address picker replaces the tariff sheet. onCreate loads it from
     * the SHOW_TAXI_FIRST_STEP preference and disableFirstStep clears it. Pointer visibility, peek
     * height, swipe permission, content hiding and reverse geocoding all branch on it.
     */
    internal var isFirstStep: Boolean = false
    private var firstStepAdapter: BaseItemsAdapter? = null
    /**
     * Slides the bottom sheet, and the button row when the address is supported, back to
     * translationY 0. hideContent removes it from handlerBottomList and showContent posts it
     * there, so both must use that same handler.
     */
    private lateinit var runnableBottomTranslation: Runnable
    private lateinit var handlerBottomList: Handler
    private lateinit var timePicker: SlideDateTimePicker
    private var tariffLinkDialog: OpenTariffLinkDialog? = null
    private var pierInfoDialog: PierInfoDialog? = null
    private var boatSelectionDialog: BoatFilterDialog? = null
    private var dialogError: HasNoConnectionDialog? = null
    private var confirmationDialog: ConfirmationDialog? = null
    private var quantitySelectionDialog: QuantitySelectionDialog? = null
    /**
     * Self-rescheduling order-info poll created by initCheckingOrderInfo. The runnable and its
     * handler are kept so the poll can be removed when it is stopped or when the fragment is
     * destroyed.
     */
    private var runnableOrderInfo: Runnable? = null
    private var handlerOrderInfo: Handler? = null

    internal var behaviorContent: LockableBottomSheetBehavior<FrameLayout>? = null
    private var carFilterDialog: CarFilterDialog? = null
    internal var addressSelectionDialog: AddressSelectionDialog? = null
    private var autocompleteDialog: AutocompleteDialog? = null
    private var smoothScroller: RecyclerView.SmoothScroller? = null
    /**
     * Becomes false when onPolygonDetect receives no city. The sheet then shows the big warning
     * instead of its content, the button row stays hidden, and map objects are cleared before cost
     * requests.
     */
    internal var addressIsSupported: Boolean = true
    /**
     * Route summary built by showOrderSummaryData from the rounded minutes and kilometres with
     * their unit labels. updateAddressBlock shows it under the destination or the stop count, and
     * it stays empty until a positive time or distance arrives.
     */
    private var costingData: String = ""
    private var primaryColor: Int = 0
    private var secondaryColor: Int = 0
    private var backgroundColor: Int = 0
    /**
     * Last non-null profile passed to showProfile. openCarFilterDialog and tuneTimePicker read it
     * with !!, so both rely on showProfile having run before them.
     */
    private var profile: Profile? = null

    /**
     * Latest device position from handleLocation. First-step address selection prefers it over the
     * activity's own currentLocation when it requests reverse geocoding.
     */
    private var currentLocation: LatLng? = null
    /**
     * Stays true until the first fix with accuracy under 30 m arrives. While it is true,
     * allowReverseRequest keeps reverse geocoding enabled.
     */
    private var isFirstStart: Boolean = true
    /**
     * Gate that onReverseRequest and onMapChangedState both check. It is recomputed only in
     * allowReverseRequest(isAllowed).
     */
    private var allowReverseRequest = true
    /**
     * Map position last accepted by onReverseRequest. prepareCarsRequest uses it as the car search
     * point, and openAutocompleteDialog uses it as the search origin.
     */
    internal var markerLocation: LatLng? = null
    /**
     * Working route for the screen. Index 0 is the pickup and later indices are the destination
     * and stops. showAddressList replaces it with a mutable copy of the list it receives, and
     * dialog callbacks edit it in place before sending it to presenter.updateAddresses.
     */
    internal var addressList: MutableList<Address> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast means the fragment works only inside MainTaxiActivity; any other host throws
        // ClassCastException here.
        val activity = requireActivity() as MainTaxiActivity

        // Read in onCreate, before the view exists, so that onViewCreated can decide whether to
        // build the first-step adapter and which blocks to show.
        isFirstStep = preferencesHelper.isPrefEnabled("SHOW_TAXI_FIRST_STEP")

        // When DONT_REQUEST_LOCATION is enabled the permission check is skipped here, but the
        // location button still calls checkLocationPermissionsNew when tapped.
        if (!preferencesHelper.isPrefEnabled("DONT_REQUEST_LOCATION")) {
            activity.checkLocationPermissionsNew()
        }

        smoothScroller = CenterSmoothScroller(activity)
        handlerBottomList = Handler(Looper.getMainLooper())
        // Both views are looked up each time the runnable fires. The button row is restored only
        // when the address is supported, matching updateContent, which keeps that row hidden
        // otherwise.
        runnableBottomTranslation = Runnable {
            requireView().findViewById<FrameLayout>(R.id.bottom_container)?.animate()?.translationY(0f)?.setDuration(300)
            if (addressIsSupported) {
                requireView().findViewById<LinearLayout>(R.id.button_container)?.animate()?.translationY(0f)?.setDuration(300)
            }
        }
    }

    /**
     * Every fix updates currentLocation. Only the first fix with accuracy below 30 m
     * (Location.accuracy is in metres) is saved as the default coordinates and centres the map.
     * For example, a first fix with accuracy 45 only updates currentLocation and leaves
     * isFirstStart true, so a later fix at 12 still triggers the save and the centring.
     */
    fun handleLocation(location: Location) {
        val latLng = LatLng(location.latitude, location.longitude)
        currentLocation = latLng

        if (location.accuracy < 30f && isFirstStart) {
            isFirstStart = false
            preferencesHelper.apply {
                saveText("PREF_DEFAULT_LAT", location.latitude.toString())
                saveText("PREF_DEFAULT_LON", location.longitude.toString())
            }
            mapController?.apply {
                showCurrentLocation(latLng, true, false, true)
                setShowCurrentLocation(true)
            }
        }
    }

    /**
     * Wires every view listener and builds the tariff group adapter, the tariff adapter and, in
     * first-step mode, the address picker adapter. Presenter state such as tariff and
     * tariffGroupList is read at once, so the views first show whatever the presenter already
     * holds.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity() as MainTaxiActivity

        // The activity's theme colours are copied here and later embedded in the spans and HTML
        // font tags of the address, comment, passenger, pre-order, car filter and wishes rows.
        primaryColor = activity.primaryColor
        secondaryColor = activity.secondaryColor
        backgroundColor = activity.backgroundColor

        // Places the top block below the toolbar and status bar by setting its top margin to their
        // combined height; the left, right and bottom margins are kept.
        requireView().findViewById<View>(R.id.top).also { top ->
            val params = (top.layoutParams as ViewGroup.MarginLayoutParams).apply {
                val topMargin = UiUtils.getToolbarHeight(requireActivity()) + UiUtils.getStatusBarHeight(requireActivity())
                setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
            }
            top.layoutParams = params
        }
        requireView().findViewById<ImageView>(R.id.ic_comments).show()
        requireView().findViewById<FloatingActionButton>(R.id.btn_location).onClick {
            activity.checkLocationPermissionsNew()
            showCurrentLocation()
        }

        requireView().findViewById<CardView>(R.id.action_button).setOnClickListener {
            //Anti double click
            if (SystemClock.elapsedRealtime() - onMainScreenActionClickTimer < 1000) {
                return@setOnClickListener
            }
            onMainScreenActionClickTimer = SystemClock.elapsedRealtime()

            // Without a selected tariff the click is ignored, but it has already used up the 1000
            // ms window.
            presenter.tariff?.let {
                handleButton(it)
            } ?: return@setOnClickListener
        }

        // The cast requires bottom_container's layout behaviour to be a
        // LockableBottomSheetBehavior. Swiping starts disabled, and updateContent and showTariff
        // later enable it according to mode and tariff type.
        behaviorContent = BottomSheetBehavior.from(requireView().findViewById<FrameLayout>(R.id.bottom_container)) as LockableBottomSheetBehavior<FrameLayout>
        behaviorContent?.setSwipeEnabled(false)
        behaviorContent?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                behaviorContent?.setChangedState(newState)

                val otherButtons = requireView().findViewById<LinearLayout>(R.id.other_buttons)
                // When the sheet collapses while the extra order buttons are showing, the dimming
                // background that onSlide faded in is hidden again.
                if (otherButtons.visibility == View.VISIBLE && newState == BottomSheetBehavior.STATE_COLLAPSED &&
                    addressIsSupported) {
                    requireView().findViewById<View>(R.id.background).hide()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val otherButtons = requireView().findViewById<LinearLayout>(R.id.other_buttons)
                if (otherButtons.visibility == View.VISIBLE) {
                    val tariff = presenter.tariff
                    // The location button fade and the background dimming apply only to tariffs
                    // whose addressCount is not one_only, and only while the address is supported.
                    if (tariff?.addressCount != "one_only" && addressIsSupported) {
                        requireView().findViewById<FloatingActionButton>(R.id.btn_location)?.let {
                            // The location button fades out over the first half of the slide.
                            // slideOffset = 0 gives alpha 1, slideOffset = 0.25 gives 0.5, and from
                            // slideOffset = 0.5 on it is fully hidden.
                            it.alpha = if (slideOffset < 0.5) abs(1 - 2 * slideOffset) else 0f
                            requireView().findViewById<View>(R.id.background).show()
                            requireView().findViewById<View>(R.id.background).alpha = slideOffset
                        }
                    }
                }
                if (!isFirstStep) {
                    // The motion animation runs at double speed and is complete at half slide. For
                    // example, slideOffset = 0.3 gives progress 0.6, and slideOffset ≥ 0.5 gives
                    // 1.
                    requireView().findViewById<MotionLayout>(R.id.layout_parent_full).progress = if (slideOffset < .5) slideOffset * 2 else 1f
                }
            }
        })

        if (isFirstStep) {
            // In first-step mode the list starts with a single ChooseDestinationButton.
            // showFirstStepContent replaces it with the presenter's content, and this listener
            // handles both that button and Address items.
            firstStepAdapter = BaseItemsAdapter(listOf(ChooseDestinationButton()), object : OnItemClickListener {
                override fun onItemClick(item: IHasId) {
                    when (item) {

                        is ChooseDestinationButton -> openAutocompleteDialog("", 1)

                        is Address -> {
                            // Address clicks need a selected tariff; without one the click does
                            // nothing.
                            val tariff = presenter.tariff ?: return
                            // A tariff counts as single-point only when its addressCount is
                            // one_only and it does not allow offering a price.
                            // openAutocompleteDialog, showReverseAddressList and
                            // updateAddressBlock apply the same test.
                            val onlyOnePoint = tariff.addressCount == "one_only" && !tariff.allowOfferPrice

                            when {
                                // Map selection opens MapActivity for point 1 with request code
                                // 2461, the same code that this fragment's onActivityResult treats
                                // as a finished map choice.
                                item.useType == "SELECT_ON_THE_MAP" -> {
                                    activity.startActivityForResult(
                                        Intent(context, MapActivity::class.java)
                                            .putExtra("point_order_id", presenter.order.id)
                                            .putExtra("point_num_key", 1),
                                        2461
                                    )
                                }
                                else -> {
                                    // For a single-point tariff the address is appended only when
                                    // the list is empty, so nothing is ever added after the
                                    // pickup. Otherwise the address is appended as the next point.
                                    if (!onlyOnePoint || addressList.isEmpty()) {
                                        addressList.add(item)
                                    }

                                    if (isFirstStep) {
                                        // Leaves first-step mode: the preference is cleared, a
                                        // non-cancelable confirmation dialog appears and the
                                        // layout switches to tariff mode. showReverseAddressList
                                        // later dismisses the dialog and submits the route.
                                        disableFirstStep()
                                        showConfirmDialog(true)
                                        updateContent()

                                        // Reverse geocoding starts from the device position,
                                        // preferring this fragment's latest fix. When neither
                                        // position is known, only a toast is shown.
                                        val location = currentLocation ?: activity.currentLocation
                                        location?.let {
                                            presenter.reverseRequest(location, item)
                                        } ?: Toast.makeText(activity, getString(R.string.error_cant_find_location), Toast.LENGTH_LONG).show()

                                    } else {
                                        presenter.updateAddresses(addressList, true)
                                    }
                                }
                            }
                        }
                    }
                }
            })
            requireView().findViewById<RecyclerView>(R.id.rv_address_selection).adapter = firstStepAdapter
        }

        // The group chips are redrawn from tariffGroupList only after onTariffGroupSelected has
        // run, and then the tariffs of the chosen group are reloaded.
        tariffGroupAdapter = TariffGroupAdapter(presenter.tariffGroupList, object : TariffGroupAdapter.GroupSelectedListener {
            override fun onGroupSelected(tariffGroup: TariffGroup, position: Int) {
                presenter.onTariffGroupSelected(tariffGroup)
                tariffGroupAdapter?.setItems(presenter.tariffGroupList)
                presenter.refreshTariffList(tariffGroup.groupId)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups).adapter = tariffGroupAdapter
        // The group strip is hidden when the presenter has no groups at view creation;
        // showTariffGroupList updates it later.
        requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups).visibility = if (presenter.tariffGroupList.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.rv_tariff).visibility = View.VISIBLE

        // Placeholder cards until the real tariff list is loaded
        tariffAdapter = TariffAdapter(requireActivity(), MutableList(4){Tariff.createFakeInstance()}, object : TariffAdapter.TariffSelectedListener {
            // Taps are ignored until the presenter has a current tariff. Tapping the tariff that
            // is already selected either runs the action button (shop, link and boat) or expands
            // the sheet. Tapping another tariff rebuilds the adapter list with the new selection.
            override fun onTariffSelected(tariff: Tariff) {
                if (presenter.tariff == null) {
                    return
                }

                if (tariff == presenter.tariff) {
                    if (arrayListOf(Tariff.TARIFF_TYPE_SHOP, Tariff.TARIFF_TYPE_LINK, Tariff.TARIFF_TYPE_BOAT).contains(tariff.tariffType)) {
                        requireView().findViewById<CardView>(R.id.action_button).performClick()
                    } else {
                        behaviorContent?.setState(BottomSheetBehavior.STATE_EXPANDED)
                    }
                } else {
                    // Builds a fresh adapter list. The tapped tariff is represented by its
                    // deepCopy() with isSelected set, and that copy is what the presenter receives
                    // as its new tariff. Every other tariff has isSelected cleared on the list
                    // element itself.
                    val adapterList = ArrayList<Tariff>()

                    presenter.tariffList.forEach {
                        if (tariff == it) {
                            val newTariff = it.deepCopy()
                            newTariff.isSelected = true

                            adapterList.add(newTariff)
                            presenter.onTariffSelected(newTariff)
                            // Shop and boat tariffs act on their first tap by clicking the action
                            // button. That click handler reads presenter.tariff, so
                            // onTariffSelected must run before this line.
                            if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP || tariff.tariffType == Tariff.TARIFF_TYPE_BOAT) {
                                requireView().findViewById<CardView>(R.id.action_button).performClick()
                            }
                        } else {
                            it.isSelected = false
                            adapterList.add(it)
                        }
                    }

                    tariffAdapter?.setItem(adapterList)
                    // indexOf compares the tapped tariff against the presenter's list with equals.
                    // A result of -1, meaning it was not found, skips the scroll.
                    presenter.tariffList.indexOf(tariff).apply {
                        if (this != -1) {
                            scrollToPosition(this)
                        }
                    }
                }
            }

            // Gives the adapter the fragment's current route on demand, so the cards always see
            // the latest addressList reference, even after showAddressList replaces it.
            override fun addressList(): List<Address> {
                return addressList
            }
        })

        requireView().findViewById<RecyclerView>(R.id.rv_tariff).also { rvTariff ->
            rvTariff.itemAnimator = null
            rvTariff.adapter = tariffAdapter
            // Card spacing: the first card gets a medium left and a small right gap, the last card
            // (by presenter.tariffList size) a medium right gap, and every other card a small
            // right gap. With a single tariff, position 0 matches the first branch, so that card
            // gets a small right gap rather than a medium one.
            rvTariff.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    when (parent.getChildAdapterPosition(view)) {
                        0 -> {
                            outRect.left = resources.getDimensionPixelSize(R.dimen.space_medium_m)
                            outRect.right = resources.getDimensionPixelSize(R.dimen.space_small_m)
                        }
                        presenter.tariffList.size - 1 -> {
                            outRect.right = resources.getDimensionPixelSize(R.dimen.space_medium_m)
                        }
                        else -> {
                            outRect.right = resources.getDimensionPixelSize(R.dimen.space_small_m)

                        }
                    }
                }
            })
            // Every event is handed to the list itself and the listener returns true. From
            // ACTION_DOWN to ACTION_UP the list's grandparent is told not to intercept, so
            // horizontal swipes stay with the cards.
            rvTariff.setOnTouchListener { v, event ->

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        //keep the parent views from intercepting the list's touch events
                        v.parent.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_UP -> {
                        v.parent.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
                v.onTouchEvent(event)
                true
            }
        }

        // The background card's name, cost, image and description start visible; showTariff fills
        // them in later.
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_name).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_cost).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_bg_tariff_img).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_desc).visibility = View.VISIBLE

        // Opens the dialog for a new point at index addressList.size. With a pickup and a
        // destination (size 2), the dialog works on point 2, and a selection there appends a stop.
        requireView().findViewById<ImageView>(R.id.ic_add_address).setOnClickListener {
            openAutocompleteDialog("", addressList.size)
        }

        // Any touch event on the icon, not only a completed tap, opens the comment dialog, and the
        // event is consumed.
        requireView().findViewById<ImageView>(R.id.ic_comments).setOnTouchListener { _, _ ->
            openCommentDialog()
            true
        }

        requireView().findViewById<TextView>(R.id.tv_search_address).setOnClickListener {
            // Opens the pickup (point 0) prefilled with its label, which requires addressList to
            // hold at least one address.
            openAutocompleteDialog(addressList[0].label, 0)
        }

        requireView().findViewById<TextView>(R.id.tv_add_address).onClick {
            // Works on point 1 and prefills it only when a destination already exists.
            openAutocompleteDialog(if (addressList.size > 1) addressList[1].label else "", 1)
        }

        requireView().findViewById<TextView>(R.id.tv_payment_type).onClick {
            presenter.onPaymentTypeClicked()
        }

        // The comment, passenger, car filter, pre-order and wishes rows share one rule. When a
        // value is set, a tap whose rawX is at least right minus twice the width of the end
        // compound drawable clears the value; any other tap opens the editor. For example, with a
        // 24 px drawable and right at 1000, taps at rawX 952 or more clear the value.
        requireView().findViewById<TextView>(R.id.tv_comment).setOnTouchListener { _, motionEvent ->

            if (motionEvent.action == MotionEvent.ACTION_UP) {

                // With no comment the end icon is the arrow, so every tap opens the dialog and
                // there is no clear zone.
                if (presenter.order.comment.isEmpty()) {
                    openCommentDialog()

                } else {
                    if (motionEvent.rawX >= requireView().findViewById<TextView>(R.id.tv_comment).right - (requireView().findViewById<TextView>(R.id.tv_comment).compoundDrawables[2]
                            .bounds.width() * 2)
                    ) {
                        presenter.order.comment = ""
                        presenter.updateOrder(presenter.order)

                    } else {
                        openCommentDialog()
                    }
                }
            }
            true
        }

        requireView().findViewById<TextView>(R.id.tv_order_for_friend).setOnTouchListener { _, motionEvent ->

            if (motionEvent.action == MotionEvent.ACTION_UP) {

                // A null passenger means none is chosen; clearing sets it back to null and hands
                // the same order object to updateOrder.
                if (presenter.order.passenger == null) {
                    openPassengerDialog()

                } else {
                    if (motionEvent.rawX >= requireView().findViewById<TextView>(R.id.tv_order_for_friend).right - (requireView().findViewById<TextView>(
                            R.id.tv_order_for_friend
                        ).compoundDrawables[2].bounds.width() * 2)
                    ) {
                        presenter.order.passenger = null
                        presenter.updateOrder(presenter.order)

                    } else {
                        openPassengerDialog()

                    }
                }
            }
            true
        }

        requireView().findViewById<TextView>(R.id.tv_car_filter).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {

                // An empty car filter opens the dialog directly. A set filter can be cleared
                // through the end icon: this resets the presenter's checked models and restores
                // the plain title and arrow icon here, without a new cost request.
                if (presenter.isCarFilterEmpty) {
                    openCarFilterDialog()

                } else {
                    if (motionEvent.rawX >= requireView().findViewById<TextView>(R.id.tv_car_filter).right - (requireView().findViewById<TextView>(R.id.tv_car_filter).compoundDrawables[2].bounds.width() * 2)) {
                        presenter.resetCheckedCarModelList()
                        requireView().findViewById<TextView>(R.id.tv_car_filter).text = getString(R.string.filter_by_car_model)
                        requireView().findViewById<TextView>(R.id.tv_car_filter).setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null, null,
                            ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next), null
                        )
                    } else {
                        openCarFilterDialog()
                    }
                }
            }
            true
        }

        // orderTime is read at touch time. Clearing sends an empty time to prepareOrderTime and
        // prices the order again. Any other tap shows timePicker, which is lateinit and is
        // assigned only by tuneTimePicker during init.
        requireView().findViewById<TextView>(R.id.tv_preorder).setOnTouchListener { _, motionEvent ->

            val orderTime = presenter.order.orderTime
            if (motionEvent.action == MotionEvent.ACTION_UP) {

                if (orderTime.isNotEmpty() && motionEvent.rawX >= requireView().findViewById<TextView>(R.id.tv_preorder).right - (requireView().findViewById<TextView>(R.id.tv_preorder).compoundDrawables[2].bounds.width() * 2)) {
                    presenter.prepareOrderTime("")
                    startCostRequest()
                } else {
                    timePicker.show()
                }
            }
            true
        }

        requireView().findViewById<TextView>(R.id.tv_wishes).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {

                // The clear zone counts only when the tariff has selected option names; a missing
                // tariff counts as having none.
                val hasOptions = presenter.tariff?.let { presenter.getTariffOptionNames(it.tariffId).isNotEmpty() } == true
                if (hasOptions && event.rawX >= requireView().findViewById<TextView>(R.id.tv_wishes).right - (requireView().findViewById<TextView>(R.id.tv_wishes).compoundDrawables[2].bounds.width() * 2)) {
                    // Clearing resets the tariff's options in the presenter, redraws the row as
                    // empty and then requests a new cost.
                    val tariffId = presenter.tariff?.tariffId ?: return@setOnTouchListener true
                    presenter.resetOptionList(tariffId)
                    handleWishesSelected(false)
                    startCostRequest()
                } else {
                    onWishesClicked()
                }
            }
            true
        }

        // In tariff mode the centre pointer starts hidden. The marker pair reads (show, (timed
        // style, text)); see showPointer.
        if (!isFirstStep) {
            showPointer(Pair(false, Pair(false, "0")))
        }

        // Deferred to the view's message queue; configBottomContainer then waits for the next
        // global layout before it measures the peek height.
        requireView().findViewById<LinearLayout>(R.id.button_container).post {
            configBottomContainer()
        }

        presenter.tariff?.apply {
            // Single-point tariffs show a content title and give the address block extra top
            // padding, and both add to the height that configPeekHeight sums.
            if (addressCount == "one_only") {
                requireView().findViewById<TextView>(R.id.tv_content_title).show()
                val regularSpace = activity.resources.getDimensionPixelSize(R.dimen.space_small_m)
                val mediumSpace = activity.resources.getDimensionPixelSize(R.dimen.space_medium_s)
                requireView().findViewById<View>(R.id.addresses_block).setPadding(0, mediumSpace, 0, regularSpace)
            }
        }
    }

    /**
     * false dismisses any confirmation dialog. true creates a new non-cancelable
     * ConfirmationDialog only when confirmationDialog.isNotShowing() holds, so repeated calls
     * while one is open do not stack dialogs.
     */
    override fun showConfirmDialog(show: Boolean) {
        if (!show) {
            confirmationDialog?.dismiss()
            return
        }

        if (confirmationDialog.isNotShowing()) {
            confirmationDialog = ConfirmationDialog(null, object : ConfirmationDialog.ConfirmActionListener {}).apply {
                isCancelable = false
                show(this@MainFragment.requireActivity().supportFragmentManager)
            }
        }
    }

    /**
     * Decides what the action button does for the tariff, and the order of the when-branches
     * matters. Step-by-step, boat, shop and link tariffs are handled before the authorization
     * check, so they open without login. Price offers, quantity tariffs and plain orders require
     * an authorized profile. Without a loaded profile the click does nothing at all.
     */
    private fun handleButton(tariff: Tariff) {

        val activity = requireActivity() as MainTaxiActivity
        val profile = presenter.profile ?: return

        // The required-options check is skipped only for step-by-step tariffs. For every other
        // tariff it blocks all later branches, boat and shop included.
        if (!tariff.stepByStepCreation && presenter.checkRequiredOptions()) {
            UiUtils.showSnackBar(getString(R.string.required_options), requireActivity())
            return
        }

        when {

            tariff.stepByStepCreation -> {
                startActivity(
                    Intent(activity, StepOrderActivity::class.java)
                        .putExtra("arg_tariff_id", tariff.tariffId)
                        .putExtra("user_coords", arrayListOf("55.7525246", "37.6230531"))
                )
            }

            // Boat tariffs open a filter dialog keyed by the tariff id, at most one at a time.
            tariff.tariffType == Tariff.TARIFF_TYPE_BOAT -> {
                if (boatSelectionDialog.isNotShowing()) {
                    boatSelectionDialog = BoatFilterDialog(tariff.tariffId).apply {
                        show(activity.supportFragmentManager)
                    }
                }
            }

            tariff.tariffType == Tariff.TARIFF_TYPE_SHOP -> {
                // Shows the loading state, opens the shop without a transition animation, and 300
                // ms later restores the success state on the main thread, which re-enables the
                // action button.
                showScreenState(ScreenState.Loading)
                startActivity(
                    Intent(activity, ShopRootActivity::class.java)
                        .putExtra("provider_id", tariff.providerId)
                        .putExtra("is_load_provider_required", true)
                        .putExtra("shop_screen_caller", "shop_screen_caller_map")
                )
                activity.overridePendingTransition(0, 0)

                Handler(Looper.getMainLooper()).postDelayed({
                    showScreenState(ScreenState.Success())
                }, 300)
            }

            // Link tariffs open a dialog that carries tariff.tariffLinkUrl, at most one at a time.
            tariff.tariffType == Tariff.TARIFF_TYPE_LINK -> {
                if (tariffLinkDialog.isNotShowing()) {
                    tariffLinkDialog = OpenTariffLinkDialog().apply {
                        link = tariff.tariffLinkUrl
                        show(activity.supportFragmentManager)
                    }
                }
            }

            // Login is started with request code 2320, the code this fragment's onActivityResult
            // answers with onProfileAuthorized when the result is RESULT_OK.
            !profile.authorized -> {
                Toast.makeText(activity, getString(R.string.auth_required), Toast.LENGTH_LONG).show()
                activity.startActivityForResult(
                    Intent(activity, LoginActivity::class.java).putExtra("arg_allow_back_action", true),
                    2320
                )
            }

            // Offering a price needs at least two points. The step and reduction default to 0, and
            // the estimate defaults to "0", when the tariff lacks them. The offered price goes to
            // createOrder as its first argument.
            tariff.allowOfferPrice -> {
                if (addressList.size > 1) {
                    PriceOfferDialog(
                        tariff.offerPriceStep?.toInt() ?: 0,
                        tariff.offerPriceReduction?.toInt() ?: 0,
                        tariff.predvPrice ?: "0",
                        object : PriceOfferDialog.OnPriceOfferedListener {
                            override fun onPriceOffered(offeredPrice: String) {
                                presenter.createOrder(offeredPrice, null, tariff.prepaymentRequired)
                            }
                        }).also { dialog ->
                        dialog.show(activity.supportFragmentManager)
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.error_required_at_least_two_points), Toast.LENGTH_SHORT).show()
                }
            }

            // Quantitative tariffs ask for a value first and pass it to createOrder as its second
            // argument, at most one dialog at a time.
            tariff.tariffType == Tariff.TARIFF_TYPE_QUANTITATIVE -> {
                if (quantitySelectionDialog.isNotShowing()) {
                    quantitySelectionDialog = QuantitySelectionDialog(
                        tariff,
                        object : QuantitySelectionDialog.QuantitySelectionListener {
                            override fun onConfirm(value: String) {
                                presenter.createOrder(null, value, tariff.prepaymentRequired)
                            }
                        }).apply {
                        show(activity.supportFragmentManager)
                    }
                }
            }

            // A two_points tariff with only a pickup shows an error. Every remaining case creates
            // the order with neither a price nor a quantity.
            tariff.addressCount == "two_points" && addressList.size <= 1 -> {
                Toast.makeText(activity, getString(R.string.error_required_at_least_two_points), Toast.LENGTH_SHORT).show()
            }

            else -> {
                presenter.createOrder(null, null, tariff.prepaymentRequired)
            }
        }
    }

    /**
     * Reuses one CenterSmoothScroller by setting its targetPosition before each start. The layout
     * manager of rv_tariff must be a LinearLayoutManager, or the cast fails.
     */
    private fun scrollToPosition(position: Int) {
        smoothScroller?.targetPosition = position
        (requireView().findViewById<RecyclerView>(R.id.rv_tariff).layoutManager as LinearLayoutManager).startSmoothScroll(smoothScroller)
    }

    /**
     * pointNum is the route index that a selection writes to, with 0 for the pickup. Map selection
     * is offered for any later point, or for the pickup once a destination exists. Search
     * coordinates come from markerLocation whenever it is known.
     */
    internal fun openAutocompleteDialog(label: String, pointNum: Int) {

        val activity = activity as? MainTaxiActivity ?: return

        if (autocompleteDialog.isNotShowing()) {
            autocompleteDialog = AutocompleteDialog.newInstance(
                Bundle().apply {
                    putInt("point_num_key", pointNum)
                    putString("point_label", label)
                    putBoolean("show_current_location", false)
                    putBoolean(
                        "show_map_selection", pointNum > 0 || addressList.size > 1)
                    putStringArrayList("user_coords", markerLocation.let {
                        if (it != null) {
                            arrayListOf(it.latitude.toString(), it.longitude.toString())
                        } else {
                            arrayListOf("55.7525246", "37.6230531")
                        }
                    })
                }
            )?.apply {
                listener = (object : AutocompleteDialog.AutocompleteDialogListener {

                    override fun select(address: Address, index: Int) {
                        // Selections need a selected tariff and are dropped without one.
                        val tariff = presenter.tariff ?: return
                        val onlyOnePoint = tariff.addressCount == "one_only" && !tariff.allowOfferPrice

                        // Map selection hands the point index to MapActivity under request code
                        // 2461 instead of writing to addressList.
                        if (address.useType == "SELECT_ON_THE_MAP") {
                            activity.startActivityForResult(
                                Intent(context, MapActivity::class.java)
                                    .putExtra("point_order_id", presenter.order.id)
                                    .putExtra("point_num_key", index),
                                2461
                            )
                        } else {
                            // For a multi-point tariff, a non-pickup index replaces that point or
                            // appends at the end. In every other case the pickup is replaced,
                            // unless the list is empty, in which case the address simply becomes
                            // the first element. On [A, B], index 1 gives [A, X], and index 2 or
                            // any higher index gives [A, B, X]. When the pickup is replaced, the
                            // map also checks the new address's city.
                            if ((!onlyOnePoint && index != 0) || addressList.isEmpty()) {
                                if (index < addressList.size) {
                                    addressList[index] = address
                                } else {
                                    addressList.add(address)
                                }
                            } else {
                                addressList[0] = address
                                mapController?.checkIfAddressContainCurrentCity(address)
                            }

                            // In first-step mode the choice leads to the confirmation dialog and
                            // reverse geocoding from the device position, as in the first-step
                            // list. Otherwise the edited route goes straight to the presenter.
                            if (isFirstStep) {
                                disableFirstStep()
                                showConfirmDialog(true)
                                updateContent()
                                (currentLocation ?: activity.currentLocation)?.apply {
                                    presenter.reverseRequest(this, address)
                                } ?: Toast.makeText(activity, getString(R.string.error_cant_find_location), Toast.LENGTH_LONG).show()
                            } else {
                                presenter.updateAddresses(addressList, true)
                            }
                        }
                    }

                    // The pickup cannot be deleted. The filtered copy goes to the presenter, and
                    // this method leaves addressList itself unchanged. When only the pickup
                    // remains, the camera moves to it.
                    override fun delete() {
                        if (pointNum <= 0) {
                            return
                        }
                        val filtered = addressList.filterIndexed { index, _ ->
                            index != pointNum
                        }

                        presenter.updateAddresses(filtered, true)

                        if (filtered.size == 1) {
                            mapController?.moveCameraToPoint(filtered[0].location, false,  true, true)
                        }
                    }
                })
            }

            // Shown through childFragmentManager, whereas the other dialogs here use the
            // activity's fragment manager.
            autocompleteDialog?.show(childFragmentManager)
        }
    }

    /**
     * Waits for the next global layout of the sheet content and removes the listener at once, so
     * each call measures the peek height once. Every call adds a new one-shot listener.
     */
    private fun configBottomContainer() {
        requireView().findViewById<FrameLayout>(R.id.bottom_container)
            .findViewById<ConstraintLayout>(R.id.layout_parent_full).also { parentView ->
                parentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        parentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        configPeekHeight()
                    }
                })
            }
    }

    /**
     * First-step mode uses a fixed height: getDp(250) for an authorized profile, getDp(98)
     * otherwise. Tariff mode sums the measured heights of the group strip, the tariff cards, the
     * button row, the address block and the content title, plus getDp(26). For example, heights
     * 40, 160, 56, 120 and 0 with getDp(26) returning 78 give 454. The result also becomes the map
     * controller's offset.
     */
    internal fun configPeekHeight() {

        // Returns early when the fragment is detached, since the measurements need the view.
        if (activity == null) {
            return
        }

        val newPeekHeight = if (isFirstStep) {
            getDp(if (presenter.profile?.authorized == true) 250 else 98)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups).measuredHeight +
                requireView().findViewById<RecyclerView>(R.id.rv_tariff).measuredHeight +
                requireView().findViewById<LinearLayout>(R.id.button_container).measuredHeight +
                requireView().findViewById<View>(R.id.addresses_block).measuredHeight +
                requireView().findViewById<TextView>(R.id.tv_content_title).measuredHeight +
                getDp(26) // Margins
        }

        behaviorContent?.peekHeight = newPeekHeight
        mapController?.setOffset(newPeekHeight)
    }

    /**
     * marker is (show, (timed style, text)). The pointer is visible only when show is true outside
     * first-step mode. In the timed style, text "-1" shows the spinner, numeric text such as "5"
     * shows the time with its unit, and other text shows the time while the unit stays INVISIBLE
     * and keeps its space. The plain style shows only the pointer icon. When show is false, the
     * inner views keep their last state.
     */
    private fun showPointer(marker: Pair<Boolean, Pair<Boolean, String>>) {

        val ctx = activity ?: return

        requireView().findViewById<View>(R.id.pointer).visibility = if (marker.first && !isFirstStep) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (marker.first) {
            if (marker.second.first) {
                requireView().findViewById<ImageView>(R.id.pointer_img)
                    .setImageDrawable(getDrawableCompat(ctx, R.drawable.pointer_empty))
                requireView().findViewById<ProgressBar>(R.id.pointer_progress).visibility = if (marker.second.second == "-1") {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                requireView().findViewById<TextView>(R.id.pointer_time).also {
                    it.visibility = if (marker.second.second != "-1") {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
                if (marker.second.second == "-1") {
                    requireView().findViewById<TextView>(R.id.pointer_time_unit).hide()
                } else {
                    requireView().findViewById<TextView>(R.id.pointer_time).text = marker.second.second
                    requireView().findViewById<TextView>(R.id.pointer_time_unit).also {
                        it.visibility = if (marker.second.second.toIntOrNull() == null) {
                            View.INVISIBLE
                        } else {
                            View.VISIBLE
                        }
                    }
                }
            } else {
                requireView().findViewById<ImageView>(R.id.pointer_img)
                    .setImageDrawable(getDrawableCompat(ctx, R.drawable.pointer))
                requireView().findViewById<TextView>(R.id.pointer_time).hide()
                requireView().findViewById<ProgressBar>(R.id.pointer_progress).hide()
                requireView().findViewById<TextView>(R.id.pointer_time_unit).hide()
            }
        }
    }

    /**
     * The pointer's vertical bias centres it in the screen area above the sheet's peek height. For
     * example, display 2000 px, peek 600 and pointer 100 give (2000 - 600) / 2 - 50 = 650, which
     * is a bias of 0.325. The pointer height is halved with integer division.
     */
    override fun onMarkerPositionReceived(point: Point) {
        val activity = activity ?: return

        val displayHeight = activity.resources.displayMetrics.heightPixels.toFloat()
        val pointerTotalHeight = requireView().findViewById<View>(R.id.pointer).measuredHeight
        val verticalBias = (displayHeight - (behaviorContent?.peekHeight ?: 0)) / 2 - pointerTotalHeight / 2

        requireView().findViewById<View>(R.id.pointer).also {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.verticalBias = verticalBias / displayHeight
            it.layoutParams = params
        }
    }

    /**
     * Rebuilds the comment, passenger and pre-order rows from the order. A set value shows as two
     * lines, the title in primaryColor above the value in secondaryColor, with a close icon that
     * the row's touch listener treats as the clear zone. An empty value shows the plain title with
     * an arrow.
     */
    private fun handleOrder(order: Order) {
        val activity = activity ?: return
        val iconId = if (order.comment.isNotEmpty()) R.drawable.close_gray else R.drawable.arrow_next

        val commentText: CharSequence = if (order.comment.isNotEmpty()) {
            UiUtils.fromHtml(
                "<font color='" + primaryColor
                    + "'>" + getString(R.string.comment_to_order) + "</font>"
                    + "<br>"
                    + "<font color='" + secondaryColor + "'>" + order.comment + "</font>"
            )
        } else {
            activity.getString(R.string.comment_to_order)
        }

        requireView().findViewById<TextView>(R.id.tv_comment).text = commentText

        requireView().findViewById<TextView>(R.id.tv_comment)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getDrawableCompat(activity, iconId), null)

        val passenger = order.passenger
        val passengerIcon = if (passenger != null)  R.drawable.close_gray else R.drawable.arrow_next

        val passengerText: CharSequence = if (passenger != null) {
            UiUtils.fromHtml(
                "<font color='" + primaryColor + "'>"
                    + getString(R.string.order_for_other_client)
                    + " </font>"
                    + "<br>"
                    + "<font color='" + secondaryColor + "'>"
                    + passenger.name + " " + passenger.lastName + "</font>"
            )
        } else {
            activity.getString(R.string.order_for_other_client)
        }

        requireView().findViewById<TextView>(R.id.tv_order_for_friend).text = passengerText

        requireView().findViewById<TextView>(R.id.tv_order_for_friend)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getDrawableCompat(activity, passengerIcon), null)

        val timeIcon = if (order.orderTime.isEmpty()) R.drawable.arrow_next else R.drawable.close_gray

        val orderTimeText: CharSequence = if (order.orderTime.isNotEmpty()) {
            UiUtils.fromHtml(
                "<font color='" + primaryColor + "'>"
                    + getString(R.string.order_for_time)
                    + "</font><br><font color='"
                    + secondaryColor + "'>"
                    + order.orderTime + "</font>"
            )
        } else {
            // The empty pre-order row uses a different text from the filled title
            // (order_for_time_offer rather than order_for_time).
            activity.getString(R.string.order_for_time_offer)
        }

        requireView().findViewById<TextView>(R.id.tv_preorder).text = orderTimeText

        requireView().findViewById<TextView>(R.id.tv_preorder)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getDrawableCompat(activity, timeIcon), null)
    }

    /**
     * Uses the activity's location rather than this fragment's currentLocation. Nothing happens
     * without a known position or without a map controller.
     */
    override fun showCurrentLocation() {
        val activity = activity as? MainTaxiActivity ?: return
        val currentLocation = activity.currentLocation ?: return
        mapController?.showCurrentLocation(currentLocation, true, true, true)
    }

    /**
     * Builds the map only when no controller exists yet. Later calls do nothing, even if they pass
     * a different map type.
     */
    override fun checkMapController(map: Int) {
        if (mapController == null) {
            restartMap(map)
        }
    }

    /**
     * Each start refreshes the profile, prepares a temporary order, reruns init (currency, order
     * check, time picker) and reapplies visibility. init must complete before the pre-order row is
     * tapped, because it assigns timePicker.
     */
    override fun onStart() {
        super.onStart()
        presenter.checkProfileUpdates()
        presenter.prepareTempOrder()
        init()
        updateContent()
    }

    /**
     * Stops without a profile, and then neither the order check nor the time picker setup runs.
     * The order status check defaults to on and is skipped only when the activity's intent carries
     * arg_checking_order_status_required set to false.
     */
    override fun init() {
        val profile = presenter.profile ?: return
        tariffAdapter?.currency = BusinessUtils.getCurrencySymbol(requireActivity(), profile.balanceCurrency)

        with(activity?.intent?.extras) {
            val shouldCheckOrderStatus = this?.getBoolean("arg_checking_order_status_required", true) ?: true
            presenter.checkOrderAndAddress(shouldCheckOrderStatus)
        }

        tuneTimePicker()
    }

    /**
     * Cancels the pending costing request before starting a new one from the current order state.
     */
    private fun startCostRequest() {
        presenter.cancelCostingOrderRequest()
        presenter.costingRequest()
    }

    /**
     * Receives the city detected for the map position, or null. A non-null city replaces the
     * profile's city and currency when the profile still has cityId "0" or the presenter reports a
     * city change, and that also rules out the tariff cache. A null city switches the screen to
     * the unsupported state.
     */
    override fun onPolygonDetect(city: City?) {
        val activity = activity as? MainTaxiActivity ?: return

        val localProfile = presenter.fetchProfile()

        city?.apply {
            activity.setDispatcherPhone(phone)
        }

        var isSameCity = true
        if (city != null && (localProfile.cityId == "0" || presenter.isCityChanged(city))) {
            isSameCity = false
            localProfile.cityId = city.cityId
            localProfile.balanceCurrency = city.currency
            presenter.profile = localProfile
        }

        if (city != null) {

            addressIsSupported = true
            val localTariffList = presenter.localTariffList
            val currentTime = Date().time
            val tariffsSavingTime = preferencesHelper.getText("save_tariff")

            // save_tariff holds a millisecond timestamp. Cached tariffs are reused for 21600000 ms
            // (six hours), only when the list is not empty and the city is unchanged. Saved at T,
            // the cache is used at T plus 5 hours and downloaded again at T plus 7 hours. With the
            // cache, an empty adapter reloads from the selected group, and a filled one only
            // re-enables the action button.
            if (tariffsSavingTime.isNotEmpty() && tariffsSavingTime.toLong() + 21600000L > currentTime &&
                localTariffList.isNotEmpty() && isSameCity) {
                if (tariffAdapter?.itemCount == 0) {
                    presenter.refreshTariffList(presenter.tariffGroup?.groupId)
                } else {
                    requireView().findViewById<CardView>(R.id.action_button).isEnabled = true
                }
            } else {
                // A fresh download also reloads first-step addresses, and the client's address
                // history when the profile has both a city and a phone.
                presenter.getTariffListRequest()
                if (isFirstStep) {
                    presenter.fetchAddressList(false, true)
                }
                if (localProfile.cityId.isNotEmpty() && localProfile.phone.isNotEmpty()) {
                    presenter.getClientHistoryAddress(localProfile)
                }
            }

        } else {
            // Unsupported area: placeholder cards, a single FAKE address whose label carries the
            // warning text, and an empty tariff list in the presenter.
            addressIsSupported = false
            // Placeholder cards instead of an empty list
            tariffAdapter?.setItem(MutableList(4){Tariff.createFakeInstance()})
            val fakeAddress = Address(true, "FAKE", getString(R.string.not_supported_by_service))
            presenter.updateAddresses(arrayListOf(fakeAddress), false)
            presenter.clearTariffList()
        }

        updateContent()

        // The activity's contact entry follows addressIsSupported, after updateContent has applied
        // the same flag to the sheet.
        activity.changeContactUsVisibility(addressIsSupported)
    }

    /**
     * The change is saved, so onCreate, which reads the same preference, does not show the
     * first-step picker on later launches.
     */
    private fun disableFirstStep() {
        preferencesHelper.setPref("SHOW_TAXI_FIRST_STEP", false)
        isFirstStep = false
    }

    /**
     * Applies the mode and support flags to visibility. Unsupported hides the scroll content and
     * shows the big warning. First-step shows the find-address layout. Tariff mode shows the
     * button row and the motion layout. Swiping is allowed in first-step mode only for authorized
     * users, and in tariff mode only for tariffs other than shop, link and boat.
     */
    fun updateContent() {

        if (!isFirstStep) {
            requireView().findViewById<NestedScrollView>(R.id.nested_scroll)?.scrollTo(0, 0)
        }

        requireView().findViewById<NestedScrollView>(R.id.nested_scroll).visibility = if (addressIsSupported) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_big_warning).visibility = if (!addressIsSupported) View.VISIBLE else View.GONE

        requireView().findViewById<LinearLayout>(R.id.button_container).visibility = if (addressIsSupported && !isFirstStep) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.layout_find_address).visibility = if (addressIsSupported && isFirstStep) View.VISIBLE else View.GONE
        requireView().findViewById<MotionLayout>(R.id.layout_parent_full).visibility = if (addressIsSupported && !isFirstStep) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.rv_tariff).visibility = if (addressIsSupported) View.VISIBLE else View.GONE

        // Visibility changes alter the content height, so the peek height is measured again after
        // the next layout.
        configBottomContainer()
        mapController?.setShowCurrentLocation(true)

        val storeTypes = arrayListOf(Tariff.TARIFF_TYPE_SHOP, Tariff.TARIFF_TYPE_LINK, Tariff.TARIFF_TYPE_BOAT)
        behaviorContent?.let {
            val isSwipeEnabled = (isFirstStep && presenter.profile?.authorized == true) ||
                (!isFirstStep && !storeTypes.contains(presenter.tariff?.tariffType))
            it.setSwipeEnabled(isSwipeEnabled)
        }
    }

    override fun showFirstStepContent(content: List<IHasId>) {
        firstStepAdapter?.setItem(content)
    }

    /**
     * Dismisses the confirmation dialog opened by first-step selection and sends the route. For
     * other tariffs, the route is the first reverse-geocoded address (or the current pickup when
     * there is none) followed by the chosen address. For example, a reverse list [R1, R2] with
     * choice D gives [R1, D], and an empty reverse list with an empty addressList gives [D].
     */
    override fun showReverseAddressList(address: Address, reverseAddressList: List<Address>) {
        showConfirmDialog(false)
        // A single-point tariff keeps the chosen address as its only point.
        val onlyOnePoint = presenter.tariff?.let { it.addressCount == "one_only" && !it.allowOfferPrice } == true
        presenter.updateAddresses(
            if (onlyOnePoint) addressList.toList() else listOfNotNull(reverseAddressList.firstOrNull() ?: addressList.firstOrNull(), address), true
        )
    }

    override fun showPaymentDialog(listener: PaymentDialog.OnPaymentSelectedListener) {
        PaymentDialog(listener).show(requireActivity().supportFragmentManager)
    }

    /**
     * 2320 is the login result: RESULT_OK reloads the profile and tariffs. 2461 is the map picker:
     * any non-null data leaves first-step mode, whatever the result code. 5251 is the connectivity
     * panel: a network callback is registered; when a network becomes available it calls
     * onLeftClick on the error dialog's listener, and it unregisters itself on available or lost.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            2320 ->
                if (resultCode == Activity.RESULT_OK) {
                    onProfileAuthorized()
                }

            2461 -> {
                data?.apply {
                    disableFirstStep()
                    updateContent()
                }
            }

            5251 -> {

                val connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                connectivityManager.registerNetworkCallback(

                    NetworkRequest.Builder().build(),

                    object : ConnectivityManager.NetworkCallback() {

                        override fun onAvailable(network: Network) {
                            dialogError?.listener?.onLeftClick()
                            connectivityManager.unregisterNetworkCallback(this)
                        }

                        override fun onLost(network: Network) {
                            connectivityManager.unregisterNetworkCallback(this)
                        }
                    })
            }
        }
    }

    /**
     * After login the profile and the tariff list are requested again, and in first-step mode the
     * saved addresses as well.
     */
    private fun onProfileAuthorized() {
        presenter.refreshProfile()
        presenter.getTariffListRequest()

        if (isFirstStep) {
            presenter.fetchAddressList(false, true)
        }
    }

    /**
     * Shows at most one error dialog at a time. The left button dismisses it and retries through
     * the listener. The right button opens the internet connectivity panel on Q and later with
     * code 5251, whose result leads to a retry once a network appears. On older versions it opens
     * the data roaming settings and resets the screen state instead.
     */
    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        if (dialogError.isNotShowing()) {
            dialogError = HasNoConnectionDialog(
                getString(R.string.error_connecting_internet),
                getString(R.string.button_repeat),
                getString(R.string.button_to_settings),
                object : HasNoConnectionDialog.DialogActionListener {
                    override fun onLeftClick() {
                        dialogError?.dialog?.dismiss()
                        listener.onRepeat()
                    }

                    override fun onRightClick() {
                        dialogError?.dialog?.dismiss()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            startActivityForResult(
                                Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
                                5251
                            )
                        } else {
                            startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
                            showScreenState(ScreenState.Success())
                        }
                    }
                })
            dialogError?.isCancelable = false
            dialogError?.show(requireActivity().supportFragmentManager)
        }
    }

    /**
     * Cars are searched around markerLocation, so nothing is requested before the map has reported
     * a position, and nothing is requested for shop and boat tariffs.
     */
    override fun prepareCarsRequest() {
        val tariff = presenter.tariff ?: return
        val location = markerLocation ?: return

        if (!arrayListOf(Tariff.TARIFF_TYPE_SHOP, Tariff.TARIFF_TYPE_BOAT).contains(tariff.tariffType)) {
            presenter.getCarsRequest(location)
        }
    }

    /**
     * Reverse geocoding stays allowed in tariff mode and before the first accurate fix, so
     * isAllowed = false takes effect only in first-step mode after isFirstStart has been cleared.
     */
    override fun allowReverseRequest(isAllowed: Boolean) {
        allowReverseRequest = isAllowed || !isFirstStep || isFirstStart
    }

    /**
     * markerLocation is stored before the presenter geocodes it, so a later prepareCarsRequest
     * searches around the same point.
     */
    override fun onReverseRequest(location: LatLng) {
        if (!allowReverseRequest) {
            return
        }

        markerLocation = location
        presenter.requestReverse(location)
    }

    /**
     * Returns when the fragment is detached or hosted outside MainTaxiActivity.
     */
    override fun onMapChangedState(state: Int) {

        if (activity !is MainTaxiActivity) {
            return
        }

        if (allowReverseRequest) {

            // Applies only while the route is a lone pickup that did not come from autocomplete.
            // State 1 relabels it with the locating text and state 2 with the loading text; both
            // mark it FAKE and clear its city, so updateAddressBlock shows the label alone. Other
            // states resend the pickup unchanged. The Address object is changed in place.
            if (addressList.size == 1 && addressList[0].useType != "AUTOCOMPLETE") {
                val pickupAddress = addressList[0]

                if (state == 1 || state == 2) {
                    pickupAddress.city = ""
                    pickupAddress.useType = "FAKE"
                    pickupAddress.label =
                        if (state == 1) {
                            getString(R.string.locating)
                        } else {
                            getString(R.string.loading)
                        }
                }

                addressList[0] = pickupAddress
                presenter.updateAddresses(addressList, false)
            }
        }
    }

    /**
     * The minutes become the marker's timed text; a value of -1 becomes "-1", which showPointer
     * renders as the spinner.
     */
    override fun onReceiveDurations(min: Int) {
        presenter.updateMarker(Pair(true, Pair(true, min.toString())))
    }

    override fun setMarkerState(markerState: Pair<Boolean, Pair<Boolean, String>>) {
        presenter.updateMarker(markerState)
    }

    /**
     * Writes the pickup row and the destination row. The pickup label gets ", house" appended
     * unless it already contains the house, and the city follows in secondaryColor on a second
     * line. FAKE and GPS addresses show only the label. For example, label "Main St" with house
     * "5" shows "Main St, 5".
     */
    override fun updateAddressBlock(addressList: List<Address>) {

        if (addressList.isEmpty()) {
            return
        }

        val startAddressLabel: String = when {
            addressList[0].useType == "FAKE" -> addressList[0].label
            // An empty house is contained in any label, so such labels are used as they are.
            !addressList[0].label.contains(addressList[0].house) -> addressList[0].label + ", " + addressList[0].house
            else -> addressList[0].label
        }

        if (addressList[0].useType != "FAKE" && !addressList[0].isGps) {

            val spannableString =
                SpannableString("$startAddressLabel\n${addressList[0].city}")

            spannableString.setSpan(
                ForegroundColorSpan(primaryColor),
                0,
                startAddressLabel.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            spannableString.setSpan(
                ForegroundColorSpan(secondaryColor),
                startAddressLabel.length,
                spannableString.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            requireView().findViewById<TextView>(R.id.tv_search_address).text = spannableString

        } else {
            requireView().findViewById<TextView>(R.id.tv_search_address).text = "$startAddressLabel\n"
        }

        val tariff = presenter.tariff
        // Without a tariff only the pickup row changes, and the peek height is not recomputed.
        if (tariff == null) {
            Timber.e("Can't update address block, tariff is null")
            return
        }

        val onlyOnePoint = tariff.addressCount == "one_only" && !tariff.allowOfferPrice

        // Single-point tariffs hide the destination row, its icon, the connecting line and the
        // add-stop icon.
        requireView().findViewById<TextView>(R.id.tv_add_address).visibility = if (onlyOnePoint) View.GONE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ic_last_address).visibility = if (onlyOnePoint) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.vertical_view).visibility = if (onlyOnePoint) View.GONE else View.VISIBLE

        if (onlyOnePoint) {
            requireView().findViewById<ImageView>(R.id.ic_add_address).hide()

        } else {
            // The add-stop icon appears only once a destination exists, that is, with two or more
            // points.
            requireView().findViewById<ImageView>(R.id.ic_add_address).visibility = when (addressList.size) {
                0, 1 -> View.GONE
                else -> View.VISIBLE
            }

            when (addressList.size) {
                0, 1 -> {
                    requireView().findViewById<TextView>(R.id.tv_add_address).text =
                        "${getString(R.string.specify_destination_address)}\n"
                }
                2 -> {
                    val endAddressLabel = "${if (!addressList[1].label.contains(addressList[1].house))
                        "${addressList[1].label}, ${addressList[1].house}"
                    else
                        addressList[1].label}"

                    // The line under the destination is costingData when it is set, and otherwise
                    // the destination's city.
                    val stops = costingData.ifEmpty { addressList[1].city }

                    val spannableString = SpannableString("$endAddressLabel\n$stops")
                    spannableString.setSpan(
                        ForegroundColorSpan(primaryColor),
                        0,
                        endAddressLabel.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    spannableString.setSpan(
                        ForegroundColorSpan(secondaryColor),
                        endAddressLabel.length,
                        spannableString.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    requireView().findViewById<TextView>(R.id.tv_add_address).text = spannableString

                    // After layout, a destination that wraps beyond two lines has its first line
                    // shortened. The last character of that line is dropped, the next four are
                    // replaced with "...", and the second line is reattached. For example, "Long
                    // Street Name 12 " becomes "Long Street Nam...".
                    requireView().findViewById<TextView>(R.id.tv_add_address).viewTreeObserver.addOnGlobalLayoutListener(object :
                        ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            requireView().findViewById<TextView>(R.id.tv_add_address).viewTreeObserver.removeOnGlobalLayoutListener(this)

                            if (requireView().findViewById<TextView>(R.id.tv_add_address).lineCount > 2) {
                                val end = requireView().findViewById<TextView>(R.id.tv_add_address).layout.getLineEnd(0)

                                val text = requireView().findViewById<TextView>(R.id.tv_add_address).text.subSequence(0, end - 1).toString()
                                val newStart = text.subSequence(0, text.length - 4).toString() + "..."

                                val spannableStringNew = SpannableString("$newStart\n$stops")
                                spannableStringNew.setSpan(
                                    ForegroundColorSpan(primaryColor),
                                    0,
                                    newStart.length,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                )
                                spannableStringNew.setSpan(
                                    ForegroundColorSpan(secondaryColor),
                                    newStart.length,
                                    spannableStringNew.length,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                )
                                requireView().findViewById<TextView>(R.id.tv_add_address).text = spannableStringNew

                            }
                        }
                    })
                }

                else -> {
                    // Stops are the points after the pickup: four points give 3, with the plural
                    // form for 3.
                    val stops = resources.getQuantityString(R.plurals.stops, addressList.size - 1)

                    if (costingData.isEmpty()) {
                        requireView().findViewById<TextView>(R.id.tv_add_address).text =
                            "${addressList.size - 1} $stops\n"
                    } else {
                        val stopsCountText = "${addressList.size - 1} $stops"
                        val spannableString = SpannableString("$stopsCountText\n${costingData}")
                        spannableString.setSpan(
                            ForegroundColorSpan(primaryColor),
                            0,
                            stopsCountText.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        spannableString.setSpan(
                            ForegroundColorSpan(secondaryColor),
                            stopsCountText.length,
                            spannableString.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        requireView().findViewById<TextView>(R.id.tv_add_address).text = spannableString
                    }
                }
            }
        }

        // The peek height is recomputed once the address block has been laid out with its new
        // text.
        requireView().findViewById<View>(R.id.addresses_block).post {
            configPeekHeight()
        }
    }

    /**
     * Only positive values appear. A time alone gives the rounded minutes with their unit, and
     * both values give time, then ", ", then distance. The summary is only stored, and it shows
     * the next time updateAddressBlock runs.
     */
    override fun showOrderSummaryData(time: Double, distance: Double) {
        val summary = StringBuilder()

        if (time > 0.0) {
            val timeLabel = getString(R.string.unit_minute)
            summary.append(RoundUtils.roundPrice(time) + " " + timeLabel)
        }

        if (distance > 0.0) {
            if (time > 0.0) {
                summary.append(", ")
            }
            val distanceLabel = getString(R.string.unit_kilometer)
            summary.append(RoundUtils.roundPrice(distance) + " " + distanceLabel)
        }

        costingData = summary.toString()
    }

    /**
     * Builds the map fragment of the given type with a bias of the peek height minus getDp(16),
     * puts it in the map container of the activity's fragment manager under the tag
     * map_factory_key, and then centres on the current location.
     */
    override fun restartMap(map: Int) {
        val bias = (behaviorContent?.peekHeight ?: 0) - getDp(16)

        mapController = MapFactory.getFragmentMap(map, this, bias, false, false)

        activity?.supportFragmentManager?.beginTransaction()?.apply {
            replace(R.id.fragment_main_map, mapController as Fragment, "map_factory_key")
            commit()
        }

        showCurrentLocation()
    }


    /**
     * While a finger is down or moving on the map the sheet slides away, and it comes back after
     * the finger lifts.
     */
    override fun onMotionAction(actionType: Int) {
        when (actionType) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                hideContent()
            }
            MotionEvent.ACTION_UP -> showContent()
        }
    }

    /**
     * First-step content is never hidden. Otherwise the pending restore is cancelled, so a new
     * touch keeps the content away, and the sheet and button row slide down by their own heights
     * over 300 ms.
     */
    private fun hideContent() {
        if (isFirstStep) {
            return
        }

        handlerBottomList.removeCallbacks(runnableBottomTranslation)
        requireView().findViewById<FrameLayout>(R.id.bottom_container)?.also {
            it.animate().translationY(it.height.toFloat()).duration = 300
        }
        requireView().findViewById<LinearLayout>(R.id.button_container)?.also {
            it.animate().translationY(it.height.toFloat()).duration = 300
        }
    }

    /**
     * The restore waits 1000 ms after the finger lifts, and a new touch in that time cancels it in
     * hideContent.
     */
    private fun showContent() {
        handlerBottomList.postDelayed(runnableBottomTranslation, 1000)
    }

    /**
     * initialOrder = true replaces any earlier poll with one that calls requestOrderInfo at once
     * and then every 5000 ms. false stops the poll and, when isRetryCheckOrderRequired is set,
     * resets the order parameters and starts tracking again. When no poll was ever created, false
     * does nothing.
     */
    override fun initCheckingOrderInfo(initialOrder: Boolean, isRetryCheckOrderRequired: Boolean) {
        if (initialOrder) {
            runnableOrderInfo?.also { handlerOrderInfo?.removeCallbacks(it) }
            // Inside the runnable block, this is the runnable itself, which reposts itself on
            // handlerOrderInfo after each request.
            runnableOrderInfo = runnable {
                presenter.requestOrderInfo()
                handlerOrderInfo?.postDelayed(this, 5000)
            }
            handlerOrderInfo = Handler(Looper.getMainLooper()).also {
                it.post(runnableOrderInfo!!)
            }
        } else {
            if (handlerOrderInfo != null || runnableOrderInfo != null) {
                runnableOrderInfo?.also { handlerOrderInfo?.removeCallbacks(it) }
                if (isRetryCheckOrderRequired) {
                    presenter.resetSelectedOrderParams()
                    presenter.startTracking()
                }
            }
        }
    }

    override fun onDestroy() {
        // The order info poll ends with the screen.
        runnableOrderInfo?.also { handlerOrderInfo?.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Resets the screen out of the loading state before the warning dialog opens.
     */
    override fun showOrderCreationWarning() {

        val activity = activity as? MainTaxiActivity ?: return

        showScreenState(ScreenState.Success())

        WarningDialog().also { warningDialog ->
            warningDialog.show(activity.supportFragmentManager)
        }
    }

    /**
     * Opens the tracking screen in a new task with the order id, number and type, plus the offered
     * price when one exists, and slides it in upward.
     */
    override fun startTracking(orderId: String,
                               orderNumber: String,
                               orderType: String,
                               orderStatus: String,
                               orderOfferedPrice: String?) {

        val intent = Intent(context, TrackingActivity::class.java).apply {
            if (orderOfferedPrice != null) {
                putExtra("offered_price", orderOfferedPrice)
            }
            putExtra("arg_allow_back_action", orderType != "TAXI_OFFERED")
            putExtra("arg_allow_back_action", true)
            putExtra("arg_is_back_to_main", true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("id", orderId)
            putExtra("number", orderNumber)
            putExtra("type", orderType)
        }
        startActivity(intent)

        activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    /**
     * Null profiles are ignored. The profile goes to the map, which is asked to update the tenant
     * city when cityId is empty. The currency symbol is set only if the adapter has none yet, and
     * the payment label is shown with its icon above the text.
     */
    override fun showProfile(profile: Profile?) {

        val activity = activity as? MainTaxiActivity ?: return

        if (profile == null) {
            return
        }

        this.profile = profile
        mapController?.setProfile(profile)

        if (profile.cityId.isEmpty()) {
            Timber.e("Show profile cityId is empty!")
            mapController?.onUpdateTenantCity()
        }

        if (tariffAdapter?.currency?.isEmpty() == true) {
            tariffAdapter?.currency = BusinessUtils.getCurrencySymbol(activity, profile.balanceCurrency)
        }

        requireView().findViewById<TextView>(R.id.tv_payment_type).text = BusinessUtils.getPaymentLabel(activity, profile.paymentType, false)

        requireView().findViewById<TextView>(R.id.tv_payment_type).setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            BusinessUtils.getPaymentIcon(activity, profile.paymentType),
            null,
            null
        )
    }

    /**
     * The map receives the order first, then the comment, passenger and pre-order rows are
     * redrawn.
     */
    override fun showOrder(order: Order) {
        mapController?.setOrder(order)
        handleOrder(order)
    }

    /**
     * Hides the wishes row and its divider when the tariff allows no options. When options are
     * allowed, the row shows the saved options or the prompt.
     */
    override fun showTariffOptionsAllowed(isAllowed: Boolean, hasSavedOptions: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_wishes).visibility = if (isAllowed) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.dv_wishes).visibility = if (isAllowed) View.VISIBLE else View.GONE

        if (isAllowed) {
            handleWishesSelected(hasSavedOptions)
        }
    }

    /**
     * Redraws the sheet for the selected tariff: the action title, the background card's name,
     * description, cost and icon, the car filter row, the swipe lock and the extra buttons.
     * Without a profile it stops after setting the title. With shouldStartTracking and a usable
     * pickup it also requests cars and a cost.
     */
    override fun showTariff(tariff: Tariff?, shouldStartTracking: Boolean) {
        tariff ?: return

        // Type checks come before stepByStepCreation, so a step-by-step tariff of a listed type
        // gets that type's title.
        val buttonTitle = when {
            tariff.tariffType == Tariff.TARIFF_TYPE_BOAT -> R.string.action_continue
            tariff.tariffType == Tariff.TARIFF_TYPE_LINK -> R.string.navigation_drawer_open
            tariff.tariffType == Tariff.TARIFF_TYPE_SHOP -> R.string.select_products
            tariff.tariffType == Tariff.TARIFF_TYPE_PRICE_OFFERING -> R.string.price_offer
            tariff.tariffType == Tariff.TARIFF_TYPE_QUANTITATIVE -> R.string.button_select
            tariff.stepByStepCreation -> R.string.action_continue
            else -> R.string.button_checkout
        }

        requireView().findViewById<AppCompatTextView>(R.id.tv_checkout).text = activity?.getString(buttonTitle)

        val profile = presenter.profile ?: return

        requireView().findViewById<TextView>(R.id.tv_bg_tariff_name).text = tariff.name
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_desc).text = tariff.description

        // With only a pickup the price is a lower bound shown with the "from" text. With a route,
        // fixed tariffs show no prefix and all others show "~".
        val costPrefix =
            if (addressList.size == 1) {
                getString(R.string.from_sum)
            } else if (tariff.isFix) {
                ""
            } else {
                "~"
            }

        // Since && binds tighter than ||, the cost shows when the tariff has a forecast price and
        // is neither shop nor boat, or whenever unitPrice is positive. A tariff with a non-blank
        // unitTitle shows the unit price per unitName; all others show the prefix, the forecast
        // price and the currency.
        if (!arrayListOf(Tariff.TARIFF_TYPE_SHOP, Tariff.TARIFF_TYPE_BOAT).contains(tariff.tariffType) &&
            tariff.predvPrice != null || tariff.unitPrice > 0.0) {
            requireView().findViewById<TextView>(R.id.tv_bg_tariff_cost).text = if (tariff.unitTitle.isNotBlank()) {
                "${RoundUtils.roundPrice(tariff.unitPrice)} ${BusinessUtils.getCurrencySymbol(requireContext(), profile.balanceCurrency)}/${tariff.unitName}"
            } else {
                "$costPrefix ${tariff.predvPrice} ${BusinessUtils.getCurrencySymbol(requireContext(), profile.balanceCurrency)}"
            }
            requireView().findViewById<TextView>(R.id.tv_bg_tariff_cost).show()
        } else {
            requireView().findViewById<TextView>(R.id.tv_bg_tariff_cost).visibility = View.INVISIBLE
        }
        // Glide shows the placeholder until the tariff icon loads.
        GlideApp
            .with(requireContext())
            .load(Uri.parse(tariff.tariffIcon))
            .placeholder(R.drawable.plholder_tariff)
            .into(requireView().findViewById(R.id.iv_bg_tariff_img))

        showCarFilterList(presenter.isCarFilterEmpty)

        val storeTypes = arrayListOf(Tariff.TARIFF_TYPE_SHOP, Tariff.TARIFF_TYPE_LINK, Tariff.TARIFF_TYPE_BOAT)
        behaviorContent?.apply {
            // The same swipe rule as in updateContent, written as !(isFirstStep || store type).
            val isSwipeEnabled = (isFirstStep && presenter.profile?.authorized == true) || !(isFirstStep || storeTypes.contains(tariff.tariffType))
            setSwipeEnabled(isSwipeEnabled)
        }

        // Shop and link tariffs hide the extra buttons and their divider; every other type shows
        // the comment, passenger and pre-order rows.
        if (tariff.tariffType != Tariff.TARIFF_TYPE_SHOP && tariff.tariffType != Tariff.TARIFF_TYPE_LINK) {
            requireView().findViewById<LinearLayout>(R.id.other_buttons).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_comment).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.dv_comment).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_car_filter).visibility = if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP) {
                View.GONE
            } else {
                View.GONE
            }
            requireView().findViewById<View>(R.id.dv_car_filter).visibility = if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP) {
                View.GONE
            } else {
                View.GONE
            }
            requireView().findViewById<TextView>(R.id.tv_order_for_friend).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.dv_ord_for_friend).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_preorder).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.dv_preorder).visibility = View.VISIBLE

        } else {
            requireView().findViewById<View>(R.id.other_divider).hide()
            requireView().findViewById<LinearLayout>(R.id.other_buttons).hide()
        }

        if (shouldStartTracking) {
            // Cars and a cost are requested only when the pickup exists and is not empty, and map
            // objects are cleared first in an unsupported area.
            if (addressList.isNotEmpty() && !addressList[0].isAddressEmpty) {
                if (!addressIsSupported) {
                    mapController?.showMapObjects(emptyList())
                }
                prepareCarsRequest()
                startCostRequest()
            } else {
                Timber.e("Address list is empty")
            }
        }
    }

    /**
     * Needs the adapter from onViewCreated. The currency falls back to RUB when there is no
     * profile. The peek height is measured again unless the sheet is to be expanded automatically.
     */
    override fun showTariffList(tariffList: List<Tariff>, shouldAutoExpandBottomSheet: Boolean) {
        tariffAdapter ?: return
        tariffAdapter!!.currency = BusinessUtils.getCurrencySymbol(requireContext(), presenter.profile?.balanceCurrency ?: "RUB")
        tariffAdapter!!.setItem(tariffList)
        if (!shouldAutoExpandBottomSheet) {
            configBottomContainer()
        }
    }

    override fun showTariffGroupList(tariffGroupList: List<Pair<Boolean, TariffGroup>>) {
        requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups).visibility = if (tariffGroupList.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        tariffGroupAdapter?.setItems(tariffGroupList)
    }

    /**
     * Empty lists are ignored, so the previous route stays. Otherwise the fragment keeps a mutable
     * copy of the list. The pointer shows only for a lone pickup in tariff mode. The points go to
     * the map and are redrawn unless the pickup is a FAKE placeholder. A lone pickup resets the
     * marker to the spinner state "-1".
     */
    override fun showAddressList(addressList: List<Address>, shouldStartTracking: Boolean) {

        if (addressList.isEmpty()) {
            return
        }

        this.addressList = addressList.toMutableList()

        requireView().findViewById<View>(R.id.pointer).visibility = if (this.addressList.size <= 1 && !isFirstStep) View.VISIBLE else View.GONE

        if (addressList.isNotEmpty()) {
            mapController?.setAddressList(addressList)
            if (addressList[0].useType != "FAKE") {
                mapController?.onUpdatePoints(false)
            }
        } else {
            Timber.e("Cant set addresses to a map!")
        }

        if (addressList.size == 1) {
            presenter.updateMarker(Pair(true, Pair(false, "-1")))
        }

        if (shouldStartTracking) {
            if (!addressIsSupported) {
                mapController?.showMapObjects(emptyList())
            }

            startCostRequest()
            prepareCarsRequest()
        }

        // The address rows are drawn last, after any cost request, and they use the costingData
        // stored so far.
        updateAddressBlock(addressList)
    }

    /**
     * The dialog receives the route as well as the comment, and its result updates both the
     * comment and the addresses in the presenter.
     */
    private fun openCommentDialog() {
        val activity = activity as? MainTaxiActivity ?: return
        if (commentDialog.isNotShowing()) {
            commentDialog = OrderCommentDialog(addressList, object : OrderCommentDialog.OnCommentUpdatedListener {
                override fun onOrderClarificationDone(comment: String, addressList: List<Address>) {
                    presenter.updateOrderComment(comment)
                    presenter.updateAddresses(addressList, true)
                }
            }).also { dialog ->
                    dialog.show(activity.supportFragmentManager)
                }
        }
    }

    /**
     * The current passenger is the dialog's starting value, and whatever the dialog returns goes
     * to updateOrderPassenger.
     */
    private fun openPassengerDialog() {
        val activity = activity as? MainTaxiActivity ?: return
        if (passengerDialog.isNotShowing()) {
            passengerDialog = SelectPassengerDialog(
                presenter.order.passenger,
                object : SelectPassengerDialog.OnPassengerSelectedListener {
                    override fun onSelected(passenger: Passenger?) {
                        presenter.updateOrderPassenger(passenger)
                    }
                }).also { dialog ->
                    dialog.show(activity.supportFragmentManager)
                }
        }
    }

    /**
     * profile and presenter.tariff are both read with !!, so a filter can be opened only after
     * showProfile has run and a tariff is selected. After a change the row is redrawn, cars are
     * re-requested when the pickup is set, and a cost is requested.
     */
    private fun openCarFilterDialog() {
        val activity = activity as? MainTaxiActivity ?: return
        if (carFilterDialog.isNotShowing()) {
            carFilterDialog = CarFilterDialog(
                profile!!, presenter.tariff!!.tariffId,
                object : CarFilterDialog.OnCarFilterUpdatedListener {
                    override fun onCarFilterUpdated(list: List<CarModel>, checkedListSize: Int) {
                        showCarFilterList(checkedListSize == 0)
                        if (!addressList[0].isAddressEmpty) {
                            mapController?.showMapObjects(emptyList())
                            prepareCarsRequest()
                        }
                        startCostRequest()
                    }
                }).also { dialog ->
                    dialog.show(activity.supportFragmentManager)
                }
        }
    }

    /**
     * A set filter shows the filter title over "except" and the checked model names, with a close
     * icon. After layout, text running past two lines is cut near the end of the second line and
     * finished with "...". An empty filter shows the plain title with an arrow.
     */
    private fun showCarFilterList(isEmpty: Boolean) {
        if (!isEmpty) {
            requireView().findViewById<TextView>(R.id.tv_car_filter).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null,
                ContextCompat.getDrawable(requireContext(), R.drawable.close_gray), null
            )
            requireView().findViewById<TextView>(R.id.tv_car_filter).text = UiUtils.fromHtml(
                "<font color='" + primaryColor + "'>"
                    + getString(R.string.filter_by_car_model)
                    + "</font><br><font color='" + secondaryColor + "'>" + getString(R.string.except) + " " + presenter.checkedCarModelNames
                    + "</font>"
            )

            requireView().findViewById<TextView>(R.id.tv_car_filter).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    requireView().findViewById<TextView>(R.id.tv_car_filter).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (requireView().findViewById<TextView>(R.id.tv_car_filter).lineCount > 2) {

                        // getLineEnd(1) is where the second line ends. The title's length is
                        // skipped, the rest up to the character before that end is kept, and its
                        // last four characters are replaced with "...".
                        val end = requireView().findViewById<TextView>(R.id.tv_car_filter).layout.getLineEnd(1)

                        val start = requireView().findViewById<TextView>(R.id.tv_car_filter).text.toString().subSequence(
                            getString(R.string.filter_by_car_model).length,
                            end - 1
                        )

                        val modifiedText = start.subSequence(0, start.length - 4).toString() + "..."

                        requireView().findViewById<TextView>(R.id.tv_car_filter).text = UiUtils.fromHtml(
                            "<font color='" + primaryColor + "'>"
                                + getString(R.string.filter_by_car_model)
                                + "</font><br><font color='" + secondaryColor + "'>" + modifiedText + "</font>"
                        )
                    }
                }
            })
        } else {
            requireView().findViewById<TextView>(R.id.tv_car_filter)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next), null)
            requireView().findViewById<TextView>(R.id.tv_car_filter).text = getString(R.string.filter_by_car_model)
        }
    }

    /**
     * Stops without a tariff. After the dialog returns, the row is redrawn; if a pickup exists,
     * the map's cars are cleared and requested again; then a cost is requested.
     */
    private fun onWishesClicked() {
        val tariffId = presenter.tariff?.tariffId ?: return
        if (wishesDialog.isNotShowing()) {
            wishesDialog = OrderWishesDialog(tariffId, object : OrderWishesDialog.OnWishesUpdatedListener {
                override fun onWishesUpdated(list: List<TariffOption>) {
                    handleWishesSelected(list.isNotEmpty())
                    if (addressList.isNotEmpty() && !addressList[0].isAddressEmpty) {
                        mapController?.showMapObjects(emptyList())
                        prepareCarsRequest()
                    }

                    startCostRequest()
                }
            }).also { dialog ->
                    dialog.show(requireActivity().supportFragmentManager)
                }
        }
    }

    /**
     * The end icon is the close icon when options are selected and the arrow otherwise; there is
     * none when the fragment is detached. The text is the wishes title over the selected option
     * names, or the prompt. After layout, text running past two lines is shortened near the end of
     * the second line with "...".
     */
    private fun handleWishesSelected(hasSelectedOptions: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_wishes).setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, null,
            when {
                activity == null -> null
                hasSelectedOptions -> getDrawableCompat(activity!!, R.drawable.close_gray)
                else -> getDrawableCompat(activity!!, R.drawable.arrow_next)
            }, null
        )

        if (hasSelectedOptions) {
            val title = getString(R.string.wishes)
            // presenter.tariff must be set here, because it is read with !!.
            val body = presenter.getTariffOptionNames(presenter.tariff!!.tariffId)

            val spannableString =
                SpannableString("$title\n$body")

            spannableString.setSpan(
                ForegroundColorSpan(primaryColor),
                0,
                title.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            spannableString.setSpan(
                ForegroundColorSpan(secondaryColor),
                title.length,
                spannableString.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            requireView().findViewById<TextView>(R.id.tv_wishes).text = spannableString

            requireView().findViewById<TextView>(R.id.tv_wishes).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    requireView().findViewById<TextView>(R.id.tv_wishes).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (requireView().findViewById<TextView>(R.id.tv_wishes).lineCount > 2) {

                        val end = requireView().findViewById<TextView>(R.id.tv_wishes).layout.getLineEnd(1)

                        val start = requireView().findViewById<TextView>(R.id.tv_wishes).text.toString().subSequence(
                            getString(R.string.wishes).length,
                            end - 1
                        )

                        val modifiedText = start.subSequence(0, start.length - 4).toString() + "..."

                        val spannableString = SpannableString("$title$modifiedText")

                        spannableString.setSpan(
                            ForegroundColorSpan(primaryColor),
                            0,
                            title.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        spannableString.setSpan(
                            ForegroundColorSpan(secondaryColor),
                            title.length,
                            spannableString.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        requireView().findViewById<TextView>(R.id.tv_wishes).text = spannableString
                    }
                }
            })
        } else {
            requireView().findViewById<TextView>(R.id.tv_wishes).text = getString(R.string.wishes_offer)
        }
    }

    override fun showMarker(marker: Pair<Boolean, Pair<Boolean, String>>) {
        showPointer(marker)
    }

    /**
     * Besides the inherited behaviour, centres the camera on the presenter's first address when
     * cameraLocation is true; an empty list leaves the camera where it is.
     */
    override fun showPlacemarker(marker: Pair<Boolean, Pair<Boolean, String>>?, firstLoad: Boolean, cameraLocation: Boolean) {
        super.showPlacemarker(marker, firstLoad, cameraLocation)
        if (cameraLocation) presenter.addressList.firstOrNull()?.let { mapController?.moveCameraToPoint(it.location, false, true, false) }
    }

    override fun showRouteLine(routeList: List<LatLng>) {
        mapController?.showRoute(routeList)
    }

    /**
     * The controller is captured at call time and the drawing is posted to the UI thread, so this
     * can be called from other threads.
     */
    override fun showCarList(carList: List<OnMapAttachable>) {
        val controller = mapController
        activity?.runOnUiThread {
            controller?.showMapObjects(carList)
        }
    }

    /**
     * At most one pier dialog at a time, and the pier id travels in its arguments bundle.
     */
    override fun onDockClicked(dockId: String) {
        if (pierInfoDialog.isNotShowing()) {
            pierInfoDialog = PierInfoDialog().also {
                it.arguments = Bundle().apply {
                    putString("pier_id", dockId)
                }
                it.show(requireActivity().supportFragmentManager)
            }
        }
    }

    override fun onBoatClicked(boatId: String) {
        startActivity(Intent(requireActivity(), BoatsOrderActivity::class.java).putExtra("boat_id", boatId))
    }

    /**
     * The initial date is the order's saved time parsed with the profile, or now plus 10 minutes
     * when there is no saved time or it cannot be parsed. The latest date that can be picked is
     * one month ahead. Picked times go to prepareOrderTime and trigger a new cost request.
     */
    private fun tuneTimePicker() {

        var selectedDate: Date? = null

        presenter.order.orderTime.also {
            if (it.isNotEmpty()) {
                selectedDate = DateUtils.getFakeTimeFromString(presenter.order.orderTime, profile!!)
            }
            if (it.isEmpty() || selectedDate == null) {
                selectedDate = Calendar.getInstance().apply {
                    time = Date()
                    add(Calendar.MINUTE, 10)
                }.time
            }
        }

        val maxDate = Calendar.getInstance().apply {
            time = Date()
            add(Calendar.MONTH, 1)
        }.time

        // Returns without assigning timePicker when the presenter has no profile. The indicator
        // and line colours take the accent attribute with its alpha byte removed, so 0xFF3366CC
        // becomes "#3366CC".
        timePicker = SlideDateTimePicker.Builder(requireActivity().supportFragmentManager)
            .setListener(DateTimeListener(presenter.profile ?: return, object : DateTimeListener.OnAction {
                override fun setTime(orderTime: String) {
                    presenter.prepareOrderTime(orderTime)
                    startCostRequest()
                }
            }))
            .setInitialDate(selectedDate)
            .setIs24HourTime(true)
            .setNotShowNow(false)
            .setMaxDate(maxDate)
            .setIndicatorColor(Color.parseColor("#" + Integer.toHexString(requireActivity().getColorFromAttr(R.attr.accent_bg)).substring(2)))
            .setLineColor(Color.parseColor("#" + Integer.toHexString(requireActivity().getColorFromAttr(R.attr.accent_bg)).substring(2)))
            .build(requireActivity())
    }

    /**
     * Loading swaps the checkout label for a spinner, disables the action button and hides the
     * keyboard. Any other state brings the label and button back, and a Warning also shows its
     * message in a snackbar.
     */
    override fun showScreenState(screenState: ScreenState) {

        val isLoading = screenState is ScreenState.Loading

        requireView().findViewById<AppCompatTextView>(R.id.tv_checkout).visibility = if (isLoading) View.GONE else View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.loading_dialog).visibility = if (isLoading) View.VISIBLE else View.GONE
        requireView().findViewById<CardView>(R.id.action_button).isEnabled = !isLoading

        when {
            isLoading -> {
                UiUtils.hideKeyboard(requireActivity(), null)
            }
            screenState is ScreenState.Warning -> {
                UiUtils.showSnackBar(screenState.errorMessage, requireActivity())
            }
        }
    }

    /**
     * Like showCarList, the durations are drawn on the UI thread by the controller captured at
     * call time.
     */
    override fun showCarsDuration(durationList: List<Int>) {
        val controller = mapController
        activity?.runOnUiThread {
            controller?.showCarsDuration(durationList)
        }
    }
}
