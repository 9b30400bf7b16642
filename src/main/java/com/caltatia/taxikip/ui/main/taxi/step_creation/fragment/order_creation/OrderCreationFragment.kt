/*
 * Drives the setup screen of a step-by-step taxi order. It takes the order, tariff and address
 * list from the hosting StepOrderActivity and hands them to OrderCreationPresenter. It then draws
 * what the presenter sends back as rows for addresses, time, payment, comment, passenger, car
 * filter, wishes and promo. Tapping a row opens a dialog, and the dialog's listener writes the
 * change back through the activity or the presenter, which usually triggers a new price request.
 * Checkout routes by tariff type to a shop screen, a link dialog, login or order creation. While
 * an order is processing, a main-thread Handler polls order info every 5 s until the presenter
 * stops it.
 */
package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.CarModel
import com.caltatia.taxikip.data.model.Order
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.data.model.tariff.TariffOption
import com.caltatia.taxikip.data.network.RequestStatusListener
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.ui.dialog.OpenTariffLinkDialog
import com.caltatia.taxikip.ui.dialog.address_selection.AddressSelectionDialog
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteDialog
import com.caltatia.taxikip.ui.dialog.carfilter.CarFilterDialog
import com.caltatia.taxikip.ui.dialog.confirmation.ConfirmationDialog
import com.caltatia.taxikip.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.caltatia.taxikip.ui.dialog.order_comment.OrderCommentDialog
import com.caltatia.taxikip.ui.dialog.passenger.SelectPassengerDialog
import com.caltatia.taxikip.ui.dialog.price_offer.PriceOfferDialog
import com.caltatia.taxikip.ui.dialog.promocode.PromoCodeDialog
import com.caltatia.taxikip.ui.dialog.quantity_selection.QuantitySelectionDialog
import com.caltatia.taxikip.ui.dialog.warning.WarningDialog
import com.caltatia.taxikip.ui.dialog.wishes.OrderWishesDialog
import com.caltatia.taxikip.ui.login.LoginActivity
import com.caltatia.taxikip.ui.main.taxi.step_creation.StepOrderActivity
import com.caltatia.taxikip.ui.payment.PaymentDialog
import com.caltatia.taxikip.ui.shop.ShopRootActivity
import com.caltatia.taxikip.util.DateTimeListener
import com.caltatia.taxikip.util.DateUtils
import com.caltatia.taxikip.util.GlideApp
import com.caltatia.taxikip.util.business.BusinessUtils
import com.caltatia.taxikip.util.isNotShowing
import com.caltatia.taxikip.util.runnable
import com.caltatia.taxikip.util.show
import com.caltatia.taxikip.util.ui.getColorFromAttr
import com.caltatia.taxikip.util.ui.getDrawableCompat
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show
import com.caltatia.taxikip.util.ui.UiUtils
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import java.util.Calendar
import java.util.Date

/**
 * Implements OrderCreationView, so the presenter pushes state in through the overridden show and
 * update methods. The private handlers push user edits back through the presenter or through the
 * hosting StepOrderActivity.
 */
class OrderCreationFragment :
    MvpAppCompatFragment(R.layout.fragment_order_creation),
    OrderCreationView {

    /**
     * Created through Moxy's delegate from the instance Koin provides. It holds the working order,
     * tariff, profile and addressList that nearly every handler below reads, so it must be
     * initialised in onViewCreated before any of them runs.
     */
    val presenter: OrderCreationPresenter by moxyPresenter { getKoin().get<OrderCreationPresenter>() }
    /**
     * handlerOrderInfo and runnableOrderInfo are assigned together by initCheckingOrderInfo, and
     * both are needed to cancel the order info poll. They stay null until polling first starts,
     * which is how the stop branch and onDestroy know whether there is anything to cancel.
     */
    private var handlerOrderInfo: Handler? = null
    private var runnableOrderInfo: Runnable? = null
    /**
     * Each dialog field keeps the last instance shown. The open methods check isNotShowing on it
     * and skip building a second copy while the previous one is still on screen.
     */
    private var wishesDialog: OrderWishesDialog? = null
    private var commentDialog: OrderCommentDialog? = null
    private var carFilterDialog: CarFilterDialog? = null
    private var dialogError: HasNoConnectionDialog? = null
    private var autocompleteDialog: AutocompleteDialog? = null
    private var confirmationDialog: ConfirmationDialog? = null
    private var paymentTypeDialog: PaymentDialog? = null
    private var dialogPromo: PromoCodeDialog? = null
    private var passengerDialog: SelectPassengerDialog? = null
    /**
     * Assigned only in tuneTimePicker, and only when the host is a StepOrderActivity. The
     * cl_supply click reads it, so it must be built before any tap can reach that row.
     */
    private lateinit var timePicker: SlideDateTimePicker
    private var quantitySelectionDialog: QuantitySelectionDialog? = null
    private var addressSelectionDialog: AddressSelectionDialog? = null
    private var tariffLinkDialog: OpenTariffLinkDialog? = null
    private var costingData: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val stepOrderActivity = activity as StepOrderActivity
        // Must run before the listeners below fire, because every handler reads presenter.order,
        // presenter.tariff or presenter.addressList. The non-safe cast means this fragment can
        // only be hosted by StepOrderActivity.
        presenter.init(stepOrderActivity.order(), stepOrderActivity.tariff(), stepOrderActivity.addressList())

        val checkoutBtn = view.findViewById<Button>(R.id.btn_checkout)
        // Wrapped in the debounce so a quick double tap cannot start checkout, and with it an
        // order request, twice.
        checkoutBtn.setOnClickListener(debouncedClickListener {
            handleButton(presenter.tariff)
        })

        // Acts only on ACTION_UP and returns true for every event, so the row keeps the whole
        // gesture. A lift inside the end zone clears the value. Example: for a row whose right
        // edge is at 1000 px with a 48 px end drawable, the zone starts at 1000 - 96 = 904, so
        // rawX 952 clears and rawX 500 opens the dialog.
        requireView().findViewById<TextView>(R.id.tv_payment_type).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val view: TextView = requireView().findViewById(R.id.tv_payment_type)
                if (presenter.order.comment.isEmpty()) {
                    openPaymentTypeDialog()
                } else if (event.rawX >= view.right - (view.compoundDrawables[2].bounds.width() * 2)) {
                    // The activity applies the change and returns the updated order. The presenter
                    // adopts that copy and the rows are redrawn, so the activity, presenter and
                    // screen all agree before the next price or create request.
                    val order = stepOrderActivity.updatePaymentType("")
                    presenter.order = order
                    showOrder(order)
                } else {
                    openPaymentTypeDialog()
                }
            }
            true
        }

        // Same end-zone rule as the payment row. With a comment present, a lift over the close
        // icon area clears it and a lift anywhere else reopens the editor. Without a comment, any
        // lift opens the editor.
        requireView().findViewById<TextView>(R.id.tv_comment).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val view: TextView = requireView().findViewById(R.id.tv_comment)
                if (presenter.order.comment.isEmpty()) {
                    openCommentDialog()
                } else if (event.rawX >= view.right - (view.compoundDrawables[2].bounds.width() * 2)) {
                    val order = stepOrderActivity.updateOrderComment("")
                    presenter.order = order
                    showOrder(order)
                } else {
                    openCommentDialog()
                }
            }
            true
        }
        requireView().findViewById<TextView>(R.id.tv_order_for_friend).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val view: TextView = requireView().findViewById(R.id.tv_order_for_friend)
                // With no passenger there is nothing to clear, so any lift opens the picker. With
                // a passenger set, a lift in the end zone removes it by passing null to the
                // activity.
                if (presenter.order.passenger == null) openPassengerDialog() else {
                    if (event.rawX >= view.right - (view.compoundDrawables[2].bounds.width() * 2)) {
                        val order = stepOrderActivity.updateOrderPassenger(null)
                        presenter.order = order
                        showOrder(order)
                    } else {
                        openPassengerDialog()
                    }
                }
            }
            true
        }

        requireView().findViewById<TextView>(R.id.tv_car_filter).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val view: TextView = requireView().findViewById(R.id.tv_car_filter)
                // When models are checked, the end drawable is the close icon set by
                // showCarFilterList. Clearing resets the presenter's checked list and restores the
                // plain label and arrow directly here, without a new price request.
                if (presenter.isCarFilterEmpty()) openCarFilterDialog() else {
                    if (event.rawX >= view.right - (view.compoundDrawables[2].bounds.width() * 2)) {
                        presenter.resetCheckedCarModelList()
                        view.text = getString(R.string.filter_by_car_model)
                        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next),
                            null
                        )
                    } else {
                        openCarFilterDialog()
                    }
                }
            }
            true
        }

        requireView().findViewById<TextView>(R.id.tv_wishes).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val view: TextView = requireView().findViewById(R.id.tv_wishes)
                // Clearing needs both a non-empty list of selected option names and a lift in the
                // end zone. With nothing selected, the whole row, icon included, opens the wishes
                // dialog.
                if (presenter.getTariffOptionNames(presenter.tariff.tariffId).isNotEmpty()
                    && event.rawX >= view.right - (view.compoundDrawables[2].bounds.width() * 2)) {
                    clearWishes()
                } else {
                    onWishesClicked()
                }
            }
            true
        }

        requireView().findViewById<View>(R.id.cl_supply).setOnClickListener {
            // timePicker is lateinit, so this click relies on tuneTimePicker, called at the end of
            // onViewCreated, having built it.
            timePicker.show()
        }


        requireView().findViewById<ImageView>(R.id.ic_add_address).setOnClickListener {
            // Passing the current size as the position asks the autocomplete for a new point after
            // the last one. Example: with 2 addresses the new point gets position 2.
            openAutocompleteDialog("", presenter.addressList.size)
        }

        requireView().findViewById<ImageView>(R.id.ic_comments).setOnTouchListener { _, _ ->
            openCommentDialog()
            true
        }

        requireView().findViewById<TextView>(R.id.tv_search_address).setOnClickListener {
            // Edits the pickup point in place: position 0 with its current label prefilled. This
            // assumes addressList already holds at least one entry.
            openAutocompleteDialog(presenter.addressList[0].label, 0)
        }

        val promoCode = requireView().findViewById<TextView>(R.id.tv_promo_code)
        // Debounced like checkout. handlePromo also refuses to build a second promo dialog while
        // one is showing.
        promoCode.setOnClickListener(debouncedClickListener {
            handlePromo(stepOrderActivity)
        })

        requireView().findViewById<TextView>(R.id.tv_add_address).setOnClickListener {
            // Works on a copy, so the selection dialog and its listener get a list separate from
            // presenter.addressList.
            val addressList = presenter.addressList.toMutableList()
            // With at least one destination already chosen, the selection dialog lists only the
            // stops from index 1 on and receives the pickup location separately. With only the
            // pickup, the tap goes straight to entering the first destination at position 1.
            if (addressList.size > 1) {
                if (addressSelectionDialog.isNotShowing()) {
                    addressSelectionDialog =
                        AddressSelectionDialog(
                            addressList.subList(1, addressList.size),
                            addressList[0].location,
                            true,
                            AddressSelectionDialogListener(addressList, stepOrderActivity, this)
                        )
                    addressSelectionDialog?.show(stepOrderActivity.supportFragmentManager)
                }
            } else {
                openAutocompleteDialog("", 1)
            }
        }
        // Built last, after presenter.init, because the picker's initial date comes from
        // presenter.order.orderTime.
        tuneTimePicker()
    }

    // Ignores repeated clicks that come within 400 ms of the last handled one
    private fun debouncedClickListener(action: () -> Unit): View.OnClickListener {
        var lastClickTime = 0L
        return View.OnClickListener {
            val now = SystemClock.elapsedRealtime()
            // The gap is measured from the last handled click, not from the last tap. Example: a
            // click handled at 10 000 ms, a tap at 10 300 is dropped (300 < 400), and a tap at 10
            // 450 runs and becomes the new reference. The first click always passes because the
            // timer starts at 0.
            if (now - lastClickTime >= 400L) {
                lastClickTime = now
                action()
            }
        }
    }

    private fun tuneTimePicker() {
        (activity as? StepOrderActivity?)?.let { stepOrderActivity ->
            val orderTime = presenter.order.orderTime
            val profile = presenter.profile

            // An empty orderTime means no time has been chosen, so nothing is parsed.
            // getFakeTimeFromString may also return null, which is then handled the same way as an
            // empty time.
            val parsed = if (orderTime.isNotEmpty()) {
                DateUtils.getFakeTimeFromString(orderTime, profile)
            } else {
                null
            }
            // The picker opens on the stored time when it parses, and otherwise on now plus 10
            // minutes. Example: at 14:00 with no time set, it starts at 14:10.
            val date: Date = if (orderTime.isEmpty() || parsed == null) {
                val calendar = Calendar.getInstance().apply {
                    time = Date()
                    add(Calendar.MINUTE, 10)
                }
                calendar.time
            } else parsed

            // Scheduling is capped one calendar month ahead of the moment the picker is built.
            val maxDate = Calendar.getInstance().also {
                it.time = Date()
                it.add(Calendar.MONTH, 1)
            }.time

            // The chosen date goes to DateTimeListener with the profile, and TuneTimePickerAction
            // receives the activity and this fragment to apply it. Both accent colors drop the
            // alpha byte. Example: opaque 0xFF2196F3 gives hex ff2196f3, substring(2) keeps
            // 2196f3, and parseColor of #2196f3 yields the same color fully opaque.
            val builder = SlideDateTimePicker.Builder(requireActivity().supportFragmentManager)
                .setListener(
                    DateTimeListener(
                        profile,
                        TuneTimePickerAction(stepOrderActivity, this)
                    )
                ).setInitialDate(date)
                .setIs24HourTime(true)
                .setNotShowNow(false)
                .setMaxDate(maxDate).setIndicatorColor(
                    Color.parseColor(
                        "#${Integer.toHexString(
                            requireActivity().getColorFromAttr(
                                R.attr.accent_bg
                            )
                        ).substring(2)}"
                    )
                )
                .setLineColor(
                    Color.parseColor(
                        "#${Integer.toHexString(
                            requireActivity().getColorFromAttr(
                                R.attr.accent_bg
                            )
                        ).substring(2)}"
                    )
                )
            // Replaces any earlier picker. Nothing is shown until the cl_supply row is clicked.
            timePicker = builder.build(requireActivity())
        }
    }

    /**
     * Opens at most one promo dialog, prefilled with the order's current promo. Entering a code
     * redraws the rows and re-requests the price. The dialog later gets the server's promo verdict
     * through showOrderSummaryData.
     */
    private fun handlePromo(stepOrderActivity: StepOrderActivity) {
        if (dialogPromo.isNotShowing()) {
            dialogPromo = PromoCodeDialog(presenter.order.promo, object : PromoCodeDialog.OnPromoEnteredListener {
                override fun onPromoEntered(promo: String) {
                    presenter.setOrderPromo(promo)
                    // setOrderPromo stores it later, on IO; the price request must carry it now.
                    presenter.order.promo = promo
                    showOrder(presenter.order)
                    startCostRequest()
                }
            })
            dialogPromo?.show(stepOrderActivity.supportFragmentManager)
        }
    }

    /**
     * Routes checkout by tariff type. Shop tariffs open the shop and link tariffs show the link
     * dialog. Every other type except boat needs an authorized profile, then asks for an offered
     * price or a quantity, or creates the order directly. Every branch reads the tariff passed in
     * rather than presenter state, except for address counts and the profile.
     */
    fun handleButton(tariff: Tariff) {
        (activity as? StepOrderActivity?)?.let { stepOrderActivity ->
            val profile = presenter.profile
            // Checked before any tariff branch, so even shop and link tariffs are blocked with a
            // snackbar while checkRequiredOptions reports true.
            if (presenter.checkRequiredOptions()) {
                val text = getString(R.string.required_options)
                UiUtils.showSnackBar(text, requireActivity())
                return
            }
            if (tariff.tariffType != Tariff.TARIFF_TYPE_BOAT) {
                if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP) {
                    // Loading is shown while the shop activity starts, and the transition
                    // animation is turned off. 300 ms later this screen is set back to Success, so
                    // it is not left on the loading state when the user returns.
                    stepOrderActivity.showScreenState(ScreenState.Loading)
                    startActivity(
                        Intent(
                            stepOrderActivity,
                            ShopRootActivity::class.java
                        ).putExtra("provider_id", tariff.providerId)
                            .putExtra("is_load_provider_required", true)
                            .putExtra(
                                "shop_screen_caller",
                                "shop_screen_caller_map"
                            )
                    )
                    stepOrderActivity.overridePendingTransition(0, 0)
                    Handler(Looper.getMainLooper()).postDelayed({
                        stepOrderActivity.showScreenState(ScreenState.Success())
                    }, 300)
                } else {
                    if (tariff.tariffType == Tariff.TARIFF_TYPE_LINK) {
                        if (tariffLinkDialog.isNotShowing()) {
                            tariffLinkDialog = OpenTariffLinkDialog(tariff.tariffLinkUrl)
                                .also {
                                    it.show(stepOrderActivity.supportFragmentManager)
                                }
                        }
                    } else {
                        if (profile.authorized) {
                            if (tariff.allowOfferPrice) {
                                // An offered price needs a route. With only the pickup (size 1)
                                // the user gets a toast instead of the dialog.
                                if (presenter.addressList.size > 1) {
                                    // A null step or reduction becomes 0, and a missing predvPrice
                                    // becomes "0". The offered price is passed as createOrder's
                                    // price argument, with the quantity left null.
                                    PriceOfferDialog(
                                        tariff.offerPriceStep?.toInt() ?: 0, tariff.offerPriceReduction?.toInt()
                                            ?: 0,
                                        tariff.predvPrice ?: "0",
                                        object : PriceOfferDialog.OnPriceOfferedListener {
                                            override fun onPriceOffered(price: String) {
                                                presenter.createOrder(
                                                    requireActivity(),
                                                    price,
                                                    null,
                                                    tariff.prepaymentRequired
                                                )
                                            }
                                        }).show(stepOrderActivity.supportFragmentManager)
                                } else {
                                    Toast.makeText(
                                        stepOrderActivity,
                                        getString(R.string.error_required_at_least_two_points),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                // Quantitative tariffs collect a quantity first and pass it as
                                // createOrder's third argument, with the price null.
                                if (tariff.tariffType == Tariff.TARIFF_TYPE_QUANTITATIVE) {
                                    if (quantitySelectionDialog.isNotShowing()) {
                                        quantitySelectionDialog =
                                            QuantitySelectionDialog(
                                                tariff,
                                                object :
                                                    QuantitySelectionDialog.QuantitySelectionListener {
                                                    override fun onConfirm(quantity: String) {
                                                        presenter.createOrder(
                                                            requireActivity(),
                                                            null,
                                                            quantity,
                                                            tariff.prepaymentRequired
                                                        )
                                                    }
                                                }
                                            )
                                        quantitySelectionDialog?.show(stepOrderActivity.supportFragmentManager)
                                    }
                                } else {
                                    // Only "two_points" tariffs demand a destination here. Any
                                    // other addressCount value creates the order even with just
                                    // the pickup.
                                    if (tariff.addressCount == "two_points" &&
                                        presenter.addressList.size <= 1
                                    ) {
                                        Toast.makeText(
                                            stepOrderActivity,
                                            getString(R.string.error_required_at_least_two_points),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else {
                                        presenter.createOrder(
                                            stepOrderActivity,
                                            null,
                                            null,
                                            tariff.prepaymentRequired
                                        )
                                    }
                                }
                            }
                        } else {
                            // Unauthorized users see a long toast and are sent to login with back
                            // navigation allowed. On RESULT_OK under request code 2320,
                            // onActivityResult refreshes the profile, and checkout has to be
                            // pressed again.
                            Toast.makeText(
                                stepOrderActivity,
                                getString(R.string.auth_required),
                                Toast.LENGTH_LONG
                            ).show()

                            startActivityForResult(
                                Intent(
                                    stepOrderActivity,
                                    LoginActivity::class.java
                                ).putExtra("arg_allow_back_action", true),
                                2320
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the payment, promo, comment and passenger rows from the given order. A filled row
     * shows two lines, the title in content_text color over the value in content_stroke color. Its
     * end drawable switches to close_gray, whose area the touch handlers in onViewCreated treat as
     * the clear zone.
     */
    override fun showOrder(order: Order) {
        activity?.let { activity ->
            val contentTextColor = activity.getColorFromAttr(R.attr.content_text)
            val contentStrokeColor = activity.getColorFromAttr(R.attr.content_stroke)
            val iconRes = if (order.comment.isNotEmpty()) {
                R.drawable.close_gray //for cancel
            } else {
                R.drawable.arrow_next //for open dialog
            }
            val commentDescText =
                if (order.comment.isNotEmpty()) {
                    // The br tag puts the comment on its own line below the title. A blank comment
                    // never reaches this branch because of the isNotEmpty check.
                    UiUtils.fromHtml("<font color='" + contentTextColor + "'>" + activity.getString(R.string.comment_to_order) + "</font>" +
                            "<br><font color='" + contentStrokeColor + "'>" + order.comment + "</font>")

                } else {
                    activity.getString(R.string.comment_to_order)
                }

            // The payment label is built from the profile's paymentType, not from a field of the
            // order, so it reflects the profile as currently held by the presenter.
            val paymentLabel = BusinessUtils.getPaymentLabel(
                requireActivity(),
                presenter.profile.paymentType,
                true,
                presenter.profile
            )
            requireView().findViewById<TextView>(R.id.tv_payment_type).text = UiUtils.fromHtml("<font color='" + contentTextColor + "'>" + activity.getString(R.string.payment_type) + " </font>" +
                    "<br><font color='" + contentStrokeColor + "'>" + paymentLabel + "</font>")
            requireView().findViewById<TextView>(R.id.tv_payment_type).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getDrawableCompat(iconRes), null)

            // isNullOrEmpty covers both a null and an empty promo, and either one leaves just the
            // entry prompt.
            requireView().findViewById<TextView>(R.id.tv_promo_code).text = if (order.promo.isNullOrEmpty()) {
                activity.getString(R.string.enter_promo_code)
            } else {
                UiUtils.fromHtml("<font color='" + contentTextColor + "'>" + activity.getString(R.string.enter_promo_code) + " </font>" +
                        "<br><font color='" + contentStrokeColor + "'>" + order.promo + "</font>")
            }

            requireView().findViewById<TextView>(R.id.tv_comment).text = commentDescText
            requireView().findViewById<TextView>(R.id.tv_comment).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getDrawableCompat(iconRes), null)

            val passenger = order.passenger
            // A set passenger is shown as name and lastName joined by one space under the title.
            val passIcon = if (passenger != null) {
                R.drawable.close_gray //for cancel
            } else {
                R.drawable.arrow_next //for open dialog
            }
            val passengerTitle =
                if (passenger != null)
                    UiUtils.fromHtml("<font color='" + contentTextColor + "'>" + activity.getString(R.string.order_for_other_client) + " </font>" +
                            "<br><font color='" + contentStrokeColor + "'>" + passenger.name + " " + passenger.lastName + "</font>")
                else
                    activity.getString(R.string.order_for_other_client)
            requireView().findViewById<TextView>(R.id.tv_order_for_friend).text = passengerTitle
            requireView().findViewById<TextView>(R.id.tv_order_for_friend)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getDrawableCompat(passIcon), null)
        }
    }

    /**
     * Shows or hides the wishes row and its divider together. The label and icon are refreshed
     * only when the row is shown.
     */
    override fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_wishes).visibility = if (allowed) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.dv_wishes).visibility = if (allowed) View.VISIBLE else View.GONE
        if (allowed) {
            handleWishesSelected(hasSelectedOptions)
        }
    }

    /**
     * Opens the wishes dialog for the current tariff. On update, the row is relabelled by whether
     * any option remains and the price is requested again, since options can change the cost.
     */
    private fun onWishesClicked() {
        val tariffId = presenter.tariff.tariffId
        if (wishesDialog.isNotShowing()) {
            wishesDialog = OrderWishesDialog(
                tariffId,
                object : OrderWishesDialog.OnWishesUpdatedListener {
                    override fun onWishesUpdated(optionList: List<TariffOption>) {
                        handleWishesSelected(optionList.isNotEmpty())
                        startCostRequest()
                    }
                }
            )
            wishesDialog?.show(requireActivity().supportFragmentManager)
        }
    }

    /**
     * Fills the tariff header, redraws the car filter row, sets row visibility by tariff type and
     * finally requests a price. The address block is drawn separately by updateAddressBlock.
     */
    override fun showTariff(tariff: Tariff) {
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_name).text = tariff.name
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_desc).text = tariff.description
        // Glide shows the placeholder drawable while loading and the shop product placeholder if
        // the icon fails to load.
        GlideApp.with(requireActivity())
            .load(tariff.tariffIcon)
            .placeholder(activity?.getDrawableCompat(R.drawable.placeholder))
            .error(R.drawable.shop_product_image_placeholder)
            .into(requireView().findViewById<ImageView>(R.id.iv_bg_tariff_img))

        // Draws the car filter row from the presenter's checked models before the visibility rules
        // below.
        showCarFilterList(presenter.isCarFilterEmpty())

        // Shop and link tariffs only lose the divider, and the other rows keep whatever visibility
        // they had. All other tariffs show the comment and passenger rows, hide the car filter
        // row, and show wishes only when the tariff has options.
        if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP ||
            tariff.tariffType == Tariff.TARIFF_TYPE_LINK
        ) {
            requireView().findViewById<View>(R.id.other_divider).hide()
        } else {
            requireView().findViewById<View>(R.id.other_divider).show()
            requireView().findViewById<TextView>(R.id.tv_comment).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.dv_comment).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tv_car_filter).visibility = View.GONE
            requireView().findViewById<View>(R.id.dv_car_filter).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.tv_order_for_friend).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.dv_ord_for_friend).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tv_wishes).visibility =
                if (tariff.optionList.isNotEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.dv_wishes).visibility =
                if (tariff.optionList.isNotEmpty()) View.VISIBLE else View.GONE
        }
        // A price request needs a real pickup, so it is skipped when the list is empty or its
        // first address is empty.
        val addrList = presenter.addressList
        if (addrList.isNotEmpty() && !addrList[0].isAddressEmpty) {
            startCostRequest()
        }
    }

    /**
     * isEmpty selects between the plain label with an arrow and a two-line label listing the
     * excluded models with a close icon. The close icon is what lets the touch handler clear the
     * filter.
     */
    private fun showCarFilterList(isEmpty: Boolean) {
        val contentTextColor = activity?.getColorFromAttr(R.attr.content_text)
        val contentStrokeColor = activity?.getColorFromAttr(R.attr.content_stroke)
        if (!isEmpty) {
            requireView().findViewById<TextView>(R.id.tv_car_filter).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.close_gray), //for cancel
                null
            )
            requireView().findViewById<TextView>(R.id.tv_car_filter).text = UiUtils.fromHtml(
                "<font color='" + contentTextColor + "'>" + getString(R.string.filter_by_car_model) + "</font>" +
                        "<br><font color='" + contentStrokeColor + "'>" + getString(R.string.except) + " " + presenter.getCheckedCarModelNames() + "</font>")

            // The line count is only known after layout, so a one-shot global layout listener
            // checks it and removes itself on the first call. Above two lines, the text from the
            // end of the title up to just before the end of line two is kept, cut by 4 characters,
            // and followed by "...". Example: a 16-character title and line two ending at 60 keep
            // characters 16 to 58 (43), then 39 plus the dots.
            requireView().findViewById<TextView>(R.id.tv_car_filter).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val carFilterTextView = requireView().findViewById<TextView>(R.id.tv_car_filter)
                    carFilterTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (carFilterTextView.lineCount > 2) {
                        val secondLineEndIndex = carFilterTextView.layout.getLineEnd(1)
                        val subtitleText = carFilterTextView.text.subSequence(getString(R.string.filter_by_car_model).length, secondLineEndIndex - 1).toString()
                        val shortenedSubtitle = "${subtitleText.subSequence(0, subtitleText.length - 4)}..."
                        carFilterTextView.text = UiUtils.fromHtml(
                            "<font color='" + contentTextColor + "'>" + getString(R.string.filter_by_car_model) + "</font>" +
                                    "<br><font color='" + contentStrokeColor + "'>" + shortenedSubtitle + "</font>")
                    }
                }
            })

        } else {
            requireView().findViewById<TextView>(R.id.tv_car_filter).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next), //for open dialog
                null
            )
            requireView().findViewById<TextView>(R.id.tv_car_filter).text = getString(R.string.filter_by_car_model)
        }
    }

    /**
     * Draws the pickup row and the destination row from the list, and decides whether destination
     * controls appear at all for the current tariff.
     */
    override fun updateAddressBlock(addressList: List<Address>) {
        activity?.let { activity ->
            val contentTextColor = activity.getColorFromAttr(R.attr.content_text)
            val contentStrokeColor = activity.getColorFromAttr(R.attr.content_stroke)
            // Nothing is drawn for an empty list, so both rows keep their previous text.
            if (addressList.isEmpty()) return
            // FAKE addresses keep their label as is. Others append the house only when the label
            // does not already contain it. Example: "Main St" with house "5" gives "Main St, 5",
            // while "Main St 5" stays unchanged. An empty house is always contained, so it never
            // adds a comma.
            val address1Label =
                if (addressList[0].useType == "FAKE") {
                    addressList[0].label
                } else if (!addressList[0].label.contains(addressList[0].house)) {
                    "${addressList[0].label}, ${addressList[0].house}"
                } else {
                    addressList[0].label
                }

            // FAKE and GPS addresses get no city line. The trailing newline still leaves room for
            // a second line.
            if (addressList[0].useType == "FAKE" || addressList[0].isGps) {
                requireView().findViewById<TextView>(R.id.tv_search_address).text = "${address1Label}\n"
            } else {
                // The span boundary is the label length: the label is drawn in content_text color,
                // and the newline and city in content_stroke color.
                val address1Spannable = SpannableString("${address1Label}\n${addressList[0].city}")
                address1Spannable.setSpan(
                    ForegroundColorSpan(contentTextColor),
                    0,
                    address1Label.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                address1Spannable.setSpan(
                    ForegroundColorSpan(contentStrokeColor),
                    address1Label.length,
                    address1Spannable.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                requireView().findViewById<TextView>(R.id.tv_search_address).text = address1Spannable
            }

            val tariff = presenter.tariff
            // Only a one_only tariff without price offers hides the destination controls.
            // allowOfferPrice brings them back, which handleButton needs because offering a price
            // requires at least two points.
            val isOneOnlyAddress = tariff.addressCount == "one_only" &&
                    !tariff.allowOfferPrice


            requireView().findViewById<TextView>(R.id.tv_add_address).visibility =
                if (isOneOnlyAddress) View.GONE else View.VISIBLE

            requireView().findViewById<ImageView>(R.id.ic_last_address).visibility =
                if (isOneOnlyAddress) View.GONE else View.VISIBLE

            requireView().findViewById<View>(R.id.vertical_view).visibility =
                if (isOneOnlyAddress) View.GONE else View.VISIBLE


            if (isOneOnlyAddress) {
                requireView().findViewById<ImageView>(R.id.ic_add_address).hide()
            } else {
                // The extra add icon appears only once a destination exists, so further stops can
                // be appended through it.
                requireView().findViewById<ImageView>(R.id.ic_add_address).visibility =
                    if (addressList.size > 1) View.VISIBLE else View.GONE
                // The row text depends on the count. 1 shows the destination prompt, 2 shows the
                // second address, and 3 or more shows how many stops follow the pickup.
                when (addressList.size) {
                    1 -> {
                        requireView().findViewById<TextView>(R.id.tv_add_address).text = "${getString(R.string.specify_destination_address)}\n"
                    }
                    2 -> {
                        val address2Label = if (!addressList[1].label.contains(addressList[1].house)) {
                            "${addressList[1].label}, ${addressList[1].house}"
                        } else {
                            addressList[1].label
                        }

                        // The subtitle is the destination's city unless costingData holds text.
                        val subTitleText = if (costingData.isEmpty()) addressList[1].city else costingData
                        val address2Spannable = SpannableString("${address2Label}\n${subTitleText}")
                        address2Spannable.setSpan(ForegroundColorSpan(contentTextColor), 0, address2Label.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        address2Spannable.setSpan(ForegroundColorSpan(contentStrokeColor), address2Label.length, address2Spannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        requireView().findViewById<TextView>(R.id.tv_add_address).text = address2Spannable
                        // If the address wraps past two lines, line one is trimmed to end before
                        // its last character, cut by 4 more and given "...", then the subtitle is
                        // put back. Example: a first line ending at index 31 keeps 30 characters,
                        // then 26 plus the dots.
                        requireView().findViewById<TextView>(R.id.tv_add_address).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                val address2TextView = requireView().findViewById<TextView>(R.id.tv_add_address)
                                address2TextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                if (address2TextView.lineCount > 2) {
                                    val firstLineEndIndex = address2TextView.layout.getLineEnd(0)
                                    val firstLineText = address2TextView.text.subSequence(0, firstLineEndIndex - 1).toString()
                                    val firstLine = "${firstLineText.subSequence(0, firstLineText.length - 4)}..."
                                    val fixedAddress2Spannable = SpannableString("${firstLine}\n${subTitleText}")
                                    fixedAddress2Spannable.setSpan(ForegroundColorSpan(contentTextColor), 0, firstLine.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                                    fixedAddress2Spannable.setSpan(ForegroundColorSpan(contentStrokeColor), firstLine.length, fixedAddress2Spannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                                    requireView().findViewById<TextView>(R.id.tv_add_address).text = fixedAddress2Spannable
                                }
                            }
                        })
                    }
                    else -> {
                        // The plural is chosen from the stop count, which is size minus 1.
                        // Example: 4 addresses give "3" followed by the stops plural for 3.
                        val stopsQuantityString = resources.getQuantityString(R.plurals.stops, addressList.size - 1)
                        if (costingData.isEmpty()) {
                            requireView().findViewById<TextView>(R.id.tv_add_address).text = "${(addressList.size - 1)} $stopsQuantityString\n"
                        } else {
                            val stopsLabel = "${addressList.size - 1} $stopsQuantityString"
                            val stopsSpannable = SpannableString("${stopsLabel}\n${costingData}")
                            stopsSpannable.setSpan(ForegroundColorSpan(contentTextColor), 0, stopsLabel.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                            stopsSpannable.setSpan(ForegroundColorSpan(contentStrokeColor), stopsLabel.length, stopsSpannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                            requireView().findViewById<TextView>(R.id.tv_add_address).text = stopsSpannable
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the time row from the order and the price from the latest cost response, and
     * passes the promo outcome to an open promo dialog.
     */
    override fun showOrderSummaryData(summaryCost: String?, promoActive: String?) {
        // Without a chosen time the row shows the generic submission-time label. Otherwise the
        // stored time string is converted for display.
        val dtString: String = if (presenter.order.orderTime.isEmpty()) {
            requireActivity().getString(R.string.submission_time)
        } else {
            DateUtils.covertStringToTime(presenter.order.orderTime)
        }
        requireView().findViewById<TextView>(R.id.tv_order_time).text = dtString

        // A null or "0" cost leaves whatever price is already displayed. Otherwise the amount is
        // followed by the currency symbol for the profile's balanceCurrency.
        if (summaryCost != null && summaryCost != "0"){
            requireView().findViewById<AppCompatEditText>(R.id.tv_order_cost).setText(
                "${summaryCost} ${BusinessUtils.getCurrencySymbol(
                    requireActivity(),
                    presenter.profile.balanceCurrency
                )}")
        }

        // The promo result is forwarded only when a promo dialog exists, is not hidden, and the
        // response carried a promo status.
        if (dialogPromo != null && dialogPromo?.isHidden == false && promoActive != null) {
            dialogPromo?.showPromoResult(promoActive)
        }
    }

    /**
     * Shows one connection-error dialog for a failed request, with retry on the left and
     * connectivity settings on the right.
     */
    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        // isCancelable is false, so the dialog stays until one of its buttons is pressed. The left
        // button dismisses it and hands control back to the failed request's listener to repeat
        // it.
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
                        // From Android 10 (Q) the inline internet connectivity panel is opened.
                        // Older versions open data roaming settings and set the screen back to
                        // Success at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            startActivityForResult(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 5251)
                        } else {
                            startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
                            showScreenState(ScreenState.Success())
                        }
                    }
                }
            ).also { it.isCancelable = false }
            dialogError?.show(requireActivity().supportFragmentManager)
        }
    }


    /**
     * Resets the current tariff's selected options in the presenter, relabels the row as empty and
     * re-requests the price so the cost drops any option charges.
     */
    private fun clearWishes() {
        presenter.resetOptionList(presenter.tariff.tariffId)
        handleWishesSelected(false)
        startCostRequest()
    }

    /**
     * Requests a price only while the fragment is attached to an activity. Once detached, the call
     * does nothing.
     */
    fun startCostRequest() {
        activity?.let { activity ->
            presenter.orderPriceRequest(activity)
        } ?: return
    }

    /**
     * processing true starts or restarts the order info poll. processing false stops it and, if
     * asked, hands over to tracking.
     */
    override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) {
        if (processing) {
            // Cancels any earlier poll first, so a second processing call does not leave two loops
            // running.
            runnableOrderInfo?.let { handlerOrderInfo?.removeCallbacks(it) }
            // Inside the block, this is the runnable itself, so each run requests order info and
            // schedules the next run 5000 ms later on handlerOrderInfo.
            val r = runnable {
                presenter.requestOrderInfo()
                handlerOrderInfo?.postDelayed(this, 5000)
            }
            // The fields are assigned right after post. When this is called on the main thread,
            // the posted run cannot start before they are set, so its postDelayed finds a non-null
            // handler.
            Handler(Looper.getMainLooper()).apply {
                post(r)
                handlerOrderInfo = this
                runnableOrderInfo = r
            }
        } else {
            // Stopping acts only if a poll was ever started. Tracking begins only when
            // shouldStartTracking is true, after resetSelectedOrderParams clears the selected
            // order parameters.
            if (handlerOrderInfo != null || runnableOrderInfo != null) {
                runnableOrderInfo?.let { handlerOrderInfo?.removeCallbacks(it) }
                if (shouldStartTracking) {
                    presenter.resetSelectedOrderParams()
                    presenter.startTracking()
                }
            }
        }
    }

    override fun onDestroy() {
        // The order info poll ends with the screen.
        runnableOrderInfo?.let { handlerOrderInfo?.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Opens address search for one point. Position 0 is the pickup, and a position equal to the
     * list size appends a new point.
     */
    private fun openAutocompleteDialog(text: String, position: Int) {
        (activity as? StepOrderActivity?)?.let { stepOrderActivity ->
            val tariff = presenter.tariff
            val addressList = presenter.addressList.toMutableList()
            if (autocompleteDialog.isNotShowing()){
                val bundle = Bundle()
                bundle.putInt("point_num_key", position)
                bundle.putString("point_label", text)
                bundle.putBoolean("show_current_location", false)
                // Map picking is offered for any destination point, or for the pickup once a
                // destination already exists. The current location option is never offered from
                // this screen.
                bundle.putBoolean("show_map_selection", position > 0 || addressList.size > 1)
                bundle.putStringArrayList("user_coords", stepOrderActivity.location())
                autocompleteDialog = AutocompleteDialog.newInstance(bundle)
                // The listener gets the tariff and a copy of the address list taken when the
                // dialog opens, not when the user picks.
                autocompleteDialog?.listener = AutocompleteListener(tariff, addressList, stepOrderActivity, this)
                // Shown through childFragmentManager, unlike the other dialogs here, which use the
                // activity's fragment manager.
                autocompleteDialog?.show(childFragmentManager)
            }
        } ?: return
    }

    /**
     * Opens the passenger picker preset with the order's current passenger. PassengerListener gets
     * the activity and this fragment so it can apply the choice.
     */
    private fun openPassengerDialog() {
        (activity as? StepOrderActivity?)?.let { stepOrderActivity ->
            if (passengerDialog.isNotShowing()) {
                passengerDialog = SelectPassengerDialog(
                    presenter.order.passenger,
                    PassengerListener(stepOrderActivity, this)
                )
                passengerDialog?.show(stepOrderActivity.supportFragmentManager)
            }
        } ?: return
    }

    /**
     * PaymentTypeListener receives the activity and this fragment, through which the chosen
     * payment type is applied.
     */
    private fun openPaymentTypeDialog() {
        (activity as? StepOrderActivity?)?.let { stepOrderActivity ->
            if (paymentTypeDialog.isNotShowing()) {
                paymentTypeDialog = PaymentDialog(
                    PaymentTypeListener(stepOrderActivity, this)
                )
                paymentTypeDialog?.show(requireActivity().supportFragmentManager)
            }
        } ?: return
    }

    /**
     * The comment dialog receives the current address list along with its listener.
     */
    private fun openCommentDialog() {
        (activity as? StepOrderActivity?)?.let { stepOrderActivity ->
            if (commentDialog.isNotShowing()) {
                commentDialog = OrderCommentDialog(
                    presenter.addressList,
                    CommentListener(stepOrderActivity, this)
                )
                commentDialog?.show(requireActivity().supportFragmentManager)
            }
        } ?: return
    }

    /**
     * Opens the car filter for the current tariff and profile, at most one at a time.
     */
    private fun openCarFilterDialog() {
        (activity as? StepOrderActivity?)?.let { stepOrderActivity ->
            if (carFilterDialog.isNotShowing()) {
                val profile = presenter.profile
                carFilterDialog = CarFilterDialog(profile, presenter.tariff.tariffId,
                    object : CarFilterDialog.OnCarFilterUpdatedListener {
                        override fun onCarFilterUpdated(selectedCarModels: List<CarModel>, selectedCarsCount: Int) {
                            // A count of 0 means no model is excluded, which redraws the row in
                            // its empty state. Any change also re-requests the price.
                            showCarFilterList(selectedCarsCount == 0)
                            startCostRequest()
                        }
                    }
                )
                carFilterDialog?.show(stepOrderActivity.supportFragmentManager)
            }
        } ?: return
    }

    /**
     * Sets the wishes row's end icon and text from whether options are selected. The close icon
     * marks the clear zone used by the wishes touch handler.
     */
    private fun handleWishesSelected(optionsSelected: Boolean) {
        activity?.let { activity ->
            val contentTextColor = activity.getColorFromAttr(R.attr.content_text)
            val contentStrokeColor = activity.getColorFromAttr(R.attr.content_stroke)
            // close_gray marks a clearable row and arrow_next marks a row that only opens its
            // dialog, matching the other rows.
            val iconRes = if (optionsSelected) {
                R.drawable.close_gray //for cancel
            } else {
                R.drawable.arrow_next //for open dialog
            }
            requireView().findViewById<TextView>(R.id.tv_wishes).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getDrawableCompat(iconRes), null)
            if (optionsSelected) {
                val title = getString(R.string.wishes)
                val listOfOptionsString = presenter.getTariffOptionNames(presenter.tariff.tariffId)
                val wishesSpannable = SpannableString("${title}\n$listOfOptionsString")
                wishesSpannable.setSpan(ForegroundColorSpan(contentTextColor), 0, title.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                wishesSpannable.setSpan(ForegroundColorSpan(contentStrokeColor), title.length, wishesSpannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                requireView().findViewById<TextView>(R.id.tv_wishes).text = wishesSpannable
                // Same two-line cap as the car filter row. After layout, text beyond line two is
                // cut back, shortened by 4 characters and given "...", with the title kept in its
                // own color.
                requireView().findViewById<TextView>(R.id.tv_wishes).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val wishesTextView = requireView().findViewById<TextView>(R.id.tv_wishes)
                        wishesTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        if (wishesTextView.lineCount > 2) {
                            val secondLineEndIndex = wishesTextView.layout.getLineEnd(1)
                            val subtitleText = wishesTextView.text.subSequence(getString(R.string.wishes).length, secondLineEndIndex - 1).toString()
                            val shortenedSubtitle = "${subtitleText.subSequence(0, subtitleText.length - 4)}..."
                            val fixedWishesSpannable = SpannableString("${title}\n${shortenedSubtitle}")
                            fixedWishesSpannable.setSpan(ForegroundColorSpan(contentTextColor), 0, title.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                            fixedWishesSpannable.setSpan(ForegroundColorSpan(contentStrokeColor), title.length, fixedWishesSpannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                            requireView().findViewById<TextView>(R.id.tv_wishes).text = fixedWishesSpannable
                        }
                    }
                })
            } else {
                // With nothing selected, the row shows the offer text instead of a title and list.
                requireView().findViewById<TextView>(R.id.tv_wishes).text = getString(R.string.wishes_offer)
            }
        } ?: return
    }

    /**
     * Clears the activity's loading state first, so the warning is not shown over a loading
     * screen.
     */
    override fun showOrderCreationWarning() {
        (activity as? StepOrderActivity?)?.let { stepOrderActivity ->
            stepOrderActivity.showScreenState(ScreenState.Success())
            WarningDialog().also { it.show(stepOrderActivity.supportFragmentManager) }
        } ?: return
    }

    /**
     * Forwards to the hosting activity. If the host is not a StepOrderActivity, this does nothing.
     */
    override fun showScreenState(screenState: ScreenState) {
        val activity = activity as? StepOrderActivity?
        activity?.showScreenState(screenState)
    }

    /**
     * Navigates to tracking with the order id, number and type, plus flags that allow back
     * navigation returning to the main screen.
     */
    override fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, offeredPrice: String?) {
        val dataBundle = bundleOf(
            "id" to orderId,
            "number" to orderNumber,
            "type" to orderType,
            "arg_allow_back_action" to true,
            "arg_is_back_to_main" to true
        )
        // offered_price is added to the bundle only when a price was passed in.
        if (offeredPrice != null) {
            dataBundle.putString("offered_price", offeredPrice)
        }
        (activity as StepOrderActivity).navController.navigate(R.id.action_to_tracking, dataBundle)
        // The slide-up animation is requested on the activity right after navigation.
        activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    /**
     * Handles two results: a picked address under request code 2461 and login under 2320.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && requestCode == 2461) {
            // Returns early when the presenter has no last address to apply.
            val newAddress = presenter.getLastAddress() ?: return
            // A position above 0 is appended as a new stop, and position 0 replaces the pickup.
            if (newAddress.position > 0) {
                presenter.addressList.add(newAddress)
            } else {
                presenter.addressList[0] = newAddress
            }
            // The updated list is pushed to the activity and the presenter before repricing, so
            // the price request uses the new route.
            val stepOrderActivity = requireActivity() as StepOrderActivity
            stepOrderActivity.updateAddressList(presenter.addressList)
            presenter.updateAddresses(presenter.addressList)
            presenter.orderPriceRequest(requireActivity())
        } else if (requestCode == 2320 && resultCode == Activity.RESULT_OK) {
            presenter.refreshProfile()
        }
    }
}
