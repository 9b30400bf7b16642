/*
 * Shows a bottom-sheet address search that is driven by its arguments: the point number, the user
 * coordinates, the starting label and the flags for the current-location and pick-on-map entries.
 * Text typed into the street field is sent to AutocompleteViewModel. The view model's address list
 * and screen state, observed from onCreate, fill the RecyclerView and the overlay. The list is the
 * lazily inflated root, which onCreate and setupDialog share. A picked row is stamped with the
 * point number and reported through AutocompleteDialogListener, after which the sheet closes. A
 * current-location row is reported only when location permission is already held; otherwise the
 * permission flow starts instead.
 */
package com.caltatia.taxikip.ui.dialog.autocomplete

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.const_.AppConstants
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.ui.base.BottomSheetStyledDialog
import com.caltatia.taxikip.ui.dialog.autocomplete.list.AutocompleteAddressAdapter
import com.caltatia.taxikip.util.business.BusinessUtils
import com.caltatia.taxikip.util.hasSomePermissions
import com.caltatia.taxikip.util.ui.UiUtils
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.koin.androidx.viewmodel.ext.android.viewModel

class AutocompleteDialog : BottomSheetStyledDialog() {

    /**
     * Becomes true once the sheet has slid to offset 1, meaning fully expanded, and is never set
     * back to false. From then on every slide hides the keyboard.
     */
    private var wasFullyExpanded = false
    /**
     * Receives the chosen or deleted point. When it is null, the selection is dropped but the
     * dialog still dismisses.
     */
    var listener: AutocompleteDialogListener? = null

    companion object {

        /**
         * The bundle becomes the fragment arguments, which requireArguments reads later. A null
         * bundle makes setupDialog and selection throw IllegalStateException.
         */
        fun newInstance(bundle: Bundle?) = AutocompleteDialog().apply {
            arguments = bundle
        }
    }

    /**
     * Inflated once, on first access, which can come from the onCreate observers or from
     * setupDialog. Both then work on the same view tree.
     */
    override val root: ViewGroup by lazy {
        View.inflate(this.context, R.layout.dialog_autocomplete, null) as ViewGroup
    }

    private val adapterListener = object : AutocompleteAddressAdapter.AddressSelectedListener {

        // Stamps the address with its point number and hash and sets its use type. An incoming
        // type of "SELECT_ON_THE_MAP" or "CURRENT" is kept, and any other type becomes
        // "AUTOCOMPLETE".
        override fun onAddressSelected(address: Address) {
            val pointNum = requireArguments().getInt("point_num_key")
            address.position = pointNum
            address.hash = BusinessUtils.addressHashString(address)

            if (address.useType != "SELECT_ON_THE_MAP" && address.useType != "CURRENT") {
                address.useType = "AUTOCOMPLETE"
            }

            val rootView = root
            UiUtils.hideKeyboard(rootView)

            // A "CURRENT" address is reported only if coarse or fine location is granted.
            // Otherwise nothing is reported and the permission flow starts. In both cases the
            // dismiss below still runs.
            if (address.useType == "CURRENT") {
                if (rootView.context.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    listener?.select(address, pointNum)
                } else {
                    checkLocationPermissions()
                }
            } else {
                listener?.select(address, pointNum)
            }
            dismiss()
        }
    }

    private val adapter: AutocompleteAddressAdapter by lazy {
        AutocompleteAddressAdapter(adapterListener)
    }

    private val viewModel: AutocompleteViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each emission hands the whole list to the adapter.
        viewModel.addresses.observe(this, Observer {
            adapter.setItems(it)
        })

        // The list is visible only on Success. Loading shows the loading overlay, Error shows a
        // warning with its message, and any other state hides the overlay.
        viewModel.screenState.observe(this, Observer {
            root.findViewById<RecyclerView>(R.id.rv_addresses).isVisible = it is ScreenState.Success

            when (it) {
                is ScreenState.Loading -> UiUtils.changeFullscreenDialogState(root.findViewById<View>(R.id.fullscreen_dialog), "LOADING")
                is ScreenState.Error -> UiUtils.changeFullscreenDialogState(root.findViewById<View>(R.id.fullscreen_dialog), "WARNING", it.errorMessage)
                else -> UiUtils.changeFullscreenDialogState(root.findViewById<View>(R.id.fullscreen_dialog), "HIDDEN")
            }
        })
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val rootView = root
        dialog.setContentView(rootView)

        // Required argument: a list of at least two numeric strings, latitude first and then
        // longitude. A missing key fails here, and non-numeric text throws NumberFormatException.
        val userCoords = requireArguments().getStringArrayList("user_coords")!!
        val currentLocation = LatLng(userCoords[0].toDouble(), userCoords[1].toDouble())

        val edSearch = rootView.findViewById<AppCompatEditText>(R.id.ed_street)
        UiUtils.showKeyboard(edSearch)

        val rvAddresses = rootView.findViewById<RecyclerView>(R.id.rv_addresses)
        rvAddresses.adapter = adapter

        // Optional arguments fall back to an empty label and false flags.
        val pointLabel = arguments?.getString("point_label", "") ?: ""
        val isGpsSearch = arguments?.getBoolean("point_is_gps", false) ?: false
        val showSelectTheMap  = arguments?.getBoolean("show_map_selection") ?: false
        val showCurrentLocation  = arguments?.getBoolean("show_current_location") ?: false

        // A tap on the end drawable clears the text, or removes the point when the text is already empty
        edSearch.setOnTouchListener(View.OnTouchListener { _, event ->
            val editText = rootView.findViewById(R.id.ed_street) as? AppCompatEditText ?: return@OnTouchListener false
            if (event.action == MotionEvent.ACTION_DOWN) {
                // A touch counts as a tap on the end drawable when it lands within twice that
                // drawable's width of the field's right edge; a width 1000 and drawable width 48
                // give 904. A right compound drawable must be set.
                val right: Int = (editText.width - editText.compoundDrawables[2].bounds.width() * 2)
                if (event.x >= right) {
                    val editable = editText.text ?: return@OnTouchListener false

                    // An empty field means a second tap on the clear icon. That tap deletes the
                    // whole point through the listener and closes the dialog.
                    if (editText.text.isNullOrEmpty()) {
                        listener?.delete()
                        UiUtils.hideKeyboard(rootView.findViewById<ConstraintLayout>(R.id.container))
                        dismiss()
                    } else {
                        // Clearing also fires onTextChanged with length 0, which sends no request.
                        // So the unfiltered list is fetched explicitly with the same flags.
                        editable.clear()
                        viewModel.fetchAddressList(currentLocation, showCurrentLocation, showSelectTheMap)
                    }
                    return@OnTouchListener false
                }
            }

            return@OnTouchListener false
        })

        edSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(addressText: CharSequence?, start: Int, before: Int, count: Int) {
                val query = addressText ?: ""
                // Queries start at three characters: "ab" sends nothing and "abc" sends a request.
                // Deleting below three sends nothing either, so the last results stay shown.
                if (query.length >= 3)
                    viewModel.requestAddressForText(query.toString(), currentLocation, showCurrentLocation, showSelectTheMap)
            }
        })

        // Setting the label runs the text watcher above. A label of three or more characters
        // therefore issues a text request before viewModel.init at the end of setupDialog.
        if (pointLabel.isNotEmpty()) {
            edSearch.setText(pointLabel)
            edSearch.setSelection(pointLabel.length)
        }

        // Runs once the dialog is shown, when the bottom sheet's view can be looked up. It sizes
        // the sheet, installs the callback and then opens the sheet fully expanded.
        dialog.setOnShowListener {
            val bottomSheet = (it as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)

            setupFullHeight(bottomSheet, 45)

            bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Dragging the sheet down to collapsed closes the dialog instead of leaving it
                    // half open.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dismiss()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    if (wasFullyExpanded)
                        UiUtils.hideKeyboard(requireActivity(), (it as BottomSheetDialog).currentFocus)
                    if (slideOffset == 1f)
                        wasFullyExpanded = true
                }
            })

            // With collapsing skipped, the expanded state is set after the callback is in place,
            // so the callback observes the change.
            bottomSheetBehavior.skipCollapsed = true
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

            val window = it.window
            // The window does not resize or pan for the keyboard, so the sheet keeps the height
            // set by setupFullHeight.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }

        // Back is acted on at ACTION_UP and consumed by returning true. Every other key returns
        // false and falls through to default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                return@setOnKeyListener true
            }

            return@setOnKeyListener false
        }

        // Called last, after the field listeners and the label are set up, with the same location
        // and flags that the later fetches use.
        viewModel.init(pointLabel, isGpsSearch, currentLocation, showCurrentLocation, showSelectTheMap)
    }

    /**
     * Has three paths when neither location permission is held. With a rationale due on Android Q
     * or later, an explanatory alert asks first. With a rationale due below Q, the request is made
     * directly. With no rationale due, the app's settings page opens. The request goes through the
     * activity, so its result is delivered there, and this dialog does not report the address
     * afterwards.
     */
    private fun checkLocationPermissions() {
        val activity = requireActivity()

        if (!activity.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val alert = AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.required_location_permissions))
                            .setNegativeButton(getString(R.string.button_cancel)) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                            .setPositiveButton(getString(R.string.button_ok)) { _: DialogInterface, _: Int ->
                                ActivityCompat.requestPermissions(activity,
                                        AppConstants.PERMISSION_ARRAY_LOCATION,
                                        5702)
                            }
                            .create()
                    alert.show()
                } else {
                    ActivityCompat.requestPermissions(activity,
                            AppConstants.PERMISSION_ARRAY_LOCATION,
                            5702)
                }
            } else {
                // Reached when the system does not advise a rationale, so the user is sent to the
                // app details screen to grant access by hand.
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Hides the keyboard through the activity, so it does not stay open after the dialog
        // stops.
        UiUtils.hideKeyboard(requireActivity())
    }

    /**
     * The index passed to select is the "point_num_key" argument. delete has an empty default
     * body, so implementers may leave it out.
     */
    interface AutocompleteDialogListener {
        fun select(address: Address, index: Int)
        fun delete() {}
    }
}
