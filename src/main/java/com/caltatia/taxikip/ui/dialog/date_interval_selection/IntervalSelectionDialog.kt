/*
 * Lets the user pick a day and then a time interval from the intervals a presenter returns for
 * that day. setupDialog builds the date list and date picker. A date change sends a debounced
 * getOrderPrice request carrying the listener's addresses, cart and cost. The presenter answers
 * through showLoadingState and showIntervalList, and the latter fills the interval picker.
 * showProfile sends the first request for today and needs dateList to be filled by setupDialog
 * first. Save passes the chosen interval to the listener and closes the dialog, and so does a back
 * press.
 */
package com.caltatia.taxikip.ui.dialog.date_interval_selection

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.View
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.caltatia.taxikip.AppParams
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.model.shop.OrderTimeInterval
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.ui.base.BottomSheetStyledMvpDialog
import com.caltatia.taxikip.util.ui.hide
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class IntervalSelectionDialog() : BottomSheetStyledMvpDialog(), IntervalSelectionView {

    constructor(listener: IntervalSelectorListener) : this() {
        this.listener = listener
    }

    private val rootView by lazy {
        (View.inflate(context, R.layout.dialog_interval_selection, null)) as ViewGroup
    }

    /**
     * The presenter instance is obtained from Koin through moxyPresenter.
     */
    val presenter by moxyPresenter {
        getKoin().get<IntervalSelectionPresenter>()
    }

    var listener: IntervalSelectorListener? = null
    var profile: Profile? = null
    /**
     * Holds only intervals that share the first received item's type. The interval picker's value
     * is used as an index into this list.
     */
    private var intervalList: List<OrderTimeInterval> = listOf()

    /**
     * Starting positions applied to the date and interval pickers.
     */
    private var selectedDateIndex: Int = 0
    private var selectedValue: Int = 0
    /**
     * Dates formatted dd.MM.yyyy with today at index 0. The date picker's value indexes this
     * array, and the same string is sent to the presenter.
     */
    private var dateList:Array<String> = arrayOf()

    override val root: ViewGroup get() = rootView

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)

        // Must be filled before the picker bounds are set, since maxValue comes from its size.
        dateList = generateDayList()
        root.findViewById<NumberPicker>(R.id.interval_date).minValue = 0
        root.findViewById<NumberPicker>(R.id.interval_date).maxValue = dateList.size-1
        root.findViewById<NumberPicker>(R.id.interval_date).displayedValues = getDateLabel(dateList)
        root.findViewById<NumberPicker>(R.id.interval_date).value = selectedDateIndex
        root.findViewById<NumberPicker>(R.id.interval_date).wrapSelectorWheel = false

        // Requests the price only once the picker has stayed on the same date for a moment
        root.findViewById<NumberPicker>(R.id.interval_date).setOnValueChangedListener { _, _, newVal ->
            Handler(Looper.getMainLooper()).postDelayed({
                // Drops every posted callback except the one for the date the picker rests on.
                // Scrolling through indexes 1, 2 and 3 within 800 ms posts three callbacks, but
                // only the one for 3 still matches the picker and sends a request.
                if (root.findViewById<NumberPicker>(R.id.interval_date).value == newVal) {
                    val date = dateList[newVal]
                    // Missing listener data falls back to empty lists and an empty cost string.
                    presenter.getOrderPrice(date, null,
                            listener?.orderAddresses?: listOf(), listener?.cartList?: listOf(), listener?.summaryCost?:"")
            }
            }, 800)
        }

        root.findViewById<CardView>(R.id.cv_save).setOnClickListener {
            // The interval picker's value is used directly as an index into intervalList.
            listener?.onIntervalSelected(intervalList[root.findViewById<NumberPicker>(R.id.interval_value).value])
            this.dismiss()
        }
    }

    override fun showIntervalList(intervalList: List<OrderTimeInterval>) {
        if (intervalList.isNotEmpty()) {
            // The first item's type is the filter: types A, A, B keep the two A items.
            intervalList.firstOrNull()?.let { firstItem ->
                val out: MutableList<OrderTimeInterval> = mutableListOf()
                intervalList.forEach {
                    if(firstItem.type == it.type){
                        out.add(it)
                    }
                }
                this.intervalList = out
            }

        }else{
            this.intervalList = listOf()
        }
        // Runs on both branches, so the picker, the warning and the save button always reflect the
        // new list.
        configRightSelector()
    }

    override fun showLoadingState(loading: Boolean) {
        root.findViewById<NumberPicker>(R.id.interval_date).isEnabled = !loading
        root.findViewById<CardView>(R.id.cv_save).isEnabled = !loading
        root.findViewById<ProgressBar>(R.id.progress).visibility = if(loading) View.VISIBLE else View.GONE

        // Both views are made visible again only by configRightSelector once a list arrives.
        if(loading) {
            root.findViewById<NumberPicker>(R.id.interval_value)?.hide()
            root.findViewById<TextView>(R.id.tv_warning).hide()
        }
    }

    /**
     * Today always comes first. With pre-order allowed, the loop over 0..numToAdd adds numToAdd +
     * 1 following days. A preOrderDaysCount of 7 gives numToAdd 5, so six extra days and seven
     * entries. The isMirSushi flag gives 10, so eleven extra days. A count below 2 makes the range
     * empty and leaves only today.
     */
    private fun generateDayList(): Array<String> {
        val calendar = Calendar.getInstance()
        val dateList = mutableListOf<String>()
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

        val dateText = sdf.format(calendar.time)
        dateList.add(dateText)

        val provider = listener?.provider
        val isAllowedPreOrder = AppParams.isMirSushi || provider?.allowPreOrder == true
        val numToAdd = if(AppParams.isMirSushi) 10 else if(isAllowedPreOrder) provider?.preOrderDaysCount?.minus(2) ?: 0 else 0
        if(isAllowedPreOrder) {
            for (num in 0..numToAdd) {
                calendar.add(Calendar.DATE, 1)
                dateList.add(sdf.format(calendar.time))
            }
        }
        return dateList.toTypedArray()
    }

    /**
     * The first two labels become the today and tomorrow strings. Later labels are read from the
     * dateList field, not from the parameter, so both must be the same array, as in setupDialog.
     */
    private fun getDateLabel(list: Array<String>): Array<String> {
        val out = mutableListOf<String>()
        list.forEachIndexed{index, s ->
            out.add(when(index){
                0 -> getString(R.string.today)
                1 -> getString(R.string.tomorrow)
                else -> dateList[index]
            })
        }
        return out.toTypedArray()
    }

    private fun configRightSelector() {
        val intervalSelector = root.findViewById<NumberPicker>(R.id.interval_value)
        // An empty list hides the picker, shows the warning and disables save.
        intervalSelector.visibility = if(intervalList.isNotEmpty()) View.VISIBLE else View.GONE
        root.findViewById<TextView>(R.id.tv_warning).visibility = if(intervalList.isEmpty()) View.VISIBLE else View.GONE

        root.findViewById<CardView>(R.id.cv_save).isEnabled = intervalList.isNotEmpty()

        if(intervalList.isNotEmpty()) {
            // Cleared first because NumberPicker rejects displayedValues shorter than the current
            // range. Shrinking from 5 intervals to 3 would otherwise fail when maxValue is
            // lowered.
            root.findViewById<NumberPicker>(R.id.interval_value).displayedValues = null
            root.findViewById<NumberPicker>(R.id.interval_value).minValue = 0
            root.findViewById<NumberPicker>(R.id.interval_value).maxValue = intervalList.size - 1
            root.findViewById<NumberPicker>(R.id.interval_value).displayedValues = intervalList.map { it.value }.toTypedArray()
            root.findViewById<NumberPicker>(R.id.interval_value).value = selectedValue
            root.findViewById<NumberPicker>(R.id.interval_value).wrapSelectorWheel = false
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        // Unlike the other dialog, a back key-up here closes the sheet.
                        dismiss()
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        return dialog
    }

    override fun showProfile(profile: Profile) {
        this.profile = profile
        // The first price request is for today, index 0 of dateList.
        presenter.getOrderPrice(dateList[0], null,
                listener?.orderAddresses?: listOf(), listener?.cartList?: listOf(), listener?.summaryCost?:"")
    }

    /**
     * Supplies the order data that each price request carries and receives the chosen interval.
     */
    interface IntervalSelectorListener{
        val provider: Provider?
        val orderAddresses: List<Address>?
        val cartList: List<CartItem>?
        val summaryCost:String?
        fun onIntervalSelected(item: OrderTimeInterval)
    }
}
