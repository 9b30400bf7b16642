/*
 * Shows one checkbox per car model of a tariff and stores the checked states. If the repository
 * already holds models for tariffId, they are shown at once. Otherwise they are requested, each
 * CarModelItem is inserted, and then the models are shown. Confirming writes every box's state
 * back through setCarModelSelectedState, then reports the repository's checked list and its size
 * to the listener.
 */
package com.caltatia.taxikip.ui.dialog.carfilter

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.CarModel
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.network.response.tenant.CarModelItem
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.ui.dialog.BaseDialogListener
import com.caltatia.taxikip.util.ErrorUtils
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.dialog_items.view.*
import org.koin.android.ext.android.inject

/**
 * The tariff's car models (requested and stored when none are stored yet), a checkbox each. Confirming stores
 * the checked states and reports the checked models, which the cars request leaves out.
 */
class CarFilterDialog : BaseDialog {

    private val tenantRepository: TenantRepository by inject()
    private var profile = Profile()
    private var tariffId = ""

    interface OnCarFilterUpdatedListener : BaseDialogListener {
        fun onCarFilterUpdated(list: List<CarModel>, checkedListSize: Int)
    }

    constructor() : super()

    constructor(profile: Profile, tariffId: String, listener: OnCarFilterUpdatedListener) : this() {
        this.profile = profile
        this.tariffId = tariffId
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_items, null)
        dialog.setContentView(root)
        root.tv_title.text = getString(R.string.filter_by_car_model)
        // Until showModels runs, confirm only closes the dialog; showModels replaces this handler.
        root.btn_confirm.setOnClickListener { dismiss() }
        if (tenantRepository.getCarList(tariffId).isNotEmpty()) {
            showModels()
            return
        }
        root.tv_text.text = getString(R.string.loading)
        // The callback may come after the dialog is gone; isAdded guards the view updates, while
        // the inserts run regardless.
        tenantRepository.getAccessibleCarListRequest(profile, tariffId, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {}

            override fun onPostExecute() {}

            override fun onSuccess(list: List<Any>) {
                // Only CarModelItem entries are kept; anything else in the list is skipped.
                list.filterIsInstance<CarModelItem>().forEach {
                    tenantRepository.insertCarModel(CarModel(it.modelId, it.tariffId, it.brand, it.model))
                }
                if (isAdded) showModels()
            }

            override fun onError(throwable: Throwable) {
                if (isAdded) root.tv_text.text = getString(ErrorUtils.getErrorDescription(throwable))
            }
        })
    }

    private fun showModels() {
        val models = tenantRepository.getCarList(tariffId)
        // Replaces the loading text; when nothing was stored or inserted, empty_list is shown.
        root.tv_text.text = getString(if (models.isEmpty()) R.string.empty_list else R.string.car_filter_hint)
        // The boxes are built in the same order as models, so an index ties each box to its model.
        val boxes = models.map { model ->
            CheckBox(context).apply {
                text = "${model.brand} ${model.model}"
                isChecked = model.isChecked
                root.ll_items.addView(this)
            }
        }
        root.btn_confirm.setOnClickListener {
            // Every model is written, checked or not, so unchecking is stored too.
            models.forEachIndexed { index, model ->
                model.isChecked = boxes[index].isChecked
                tenantRepository.setCarModelSelectedState(tariffId, model)
            }
            // The checked list is read back from the repository after all writes, not taken from
            // the boxes.
            val checked = tenantRepository.getCheckedCarModelList(tariffId)
            (listener as? OnCarFilterUpdatedListener)?.onCarFilterUpdated(checked, checked.size)
            dismiss()
        }
    }
}
