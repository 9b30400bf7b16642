/*
 * Builds one stepper row per tariff option, each followed by indented rows for its nested options,
 * and those rows' visibility follows the parent's count. Row changes write into copies of the
 * options. Confirm zeroes the nested counts of unchosen parents, saves every count to the
 * repository, then reports the repository's selected list.
 */
package com.caltatia.taxikip.ui.dialog.wishes

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.tariff.TariffOption
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.ui.dialog.BaseDialogListener
import com.caltatia.taxikip.ui.dialog.bindStepper
import com.caltatia.taxikip.util.ui.getDp
import kotlinx.android.synthetic.main.dialog_items.view.*
import kotlinx.android.synthetic.main.item_stepper.view.*
import org.koin.android.ext.android.inject

/**
 * The tariff's options, each with a count from 0 to its maximum; an option's nested options show
 * while it is chosen. Confirming stores the counts and reports the chosen options.
 */
class OrderWishesDialog : BaseDialog {

    private val tenantRepository: TenantRepository by inject()
    private var tariffId = ""

    interface OnWishesUpdatedListener : BaseDialogListener {
        fun onWishesUpdated(list: List<TariffOption>)
    }

    constructor() : super()

    constructor(tariffId: String, listener: OnWishesUpdatedListener) : this() {
        this.tariffId = tariffId
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_items, null)
        dialog.setContentView(root)
        root.tv_title.text = getString(R.string.wishes)
        root.tv_text.visibility = View.GONE
        // Copies, so the counts reach the repository only on confirm.
        val options = tenantRepository.getTariffOptionList(tariffId)
            .map { it.copy(optionList = it.optionList.map { nested -> nested.copy() }) }
        // indent is in dp; a negative maximum is clamped to 0, which gives the row a range of 0 to
        // 0.
        fun row(option: TariffOption, indent: Int, onChange: (Int) -> Unit = {}) =
            LayoutInflater.from(context).inflate(R.layout.item_stepper, root.ll_items, false).apply {
                setPaddingRelative(getDp(indent), 0, 0, 0)
                tv_name.text = if (option.cost.isNullOrEmpty()) option.name else "${option.name} (+${option.cost})"
                bindStepper(option.count, 1, 0, option.maxCount.coerceAtLeast(0)) { option.count = it; onChange(it) }
            }
        options.forEach { option ->
            val nestedRows = option.optionList.map { row(it, 24) }
            // The parent's callback hides its nested rows at count 0 and shows them above 0; they
            // are added right after the parent's row.
            root.ll_items.addView(row(option, 0) { count ->
                nestedRows.forEach { it.visibility = if (count > 0) View.VISIBLE else View.GONE }
            })
            nestedRows.forEach { root.ll_items.addView(it) }
        }
        root.btn_confirm.setOnClickListener {
            options.forEach { option ->
                if (option.count == 0) option.optionList.forEach { it.count = 0 }
                // Saving goes option by option, each parent before its nested options.
                tenantRepository.setTariffOptionSelectedCount(option)
                option.optionList.forEach { tenantRepository.setTariffOptionSelectedCount(it) }
            }
            (listener as? OnWishesUpdatedListener)?.onWishesUpdated(tenantRepository.getSelectedTariffOptionList(tariffId))
            dismiss()
        }
    }
}
