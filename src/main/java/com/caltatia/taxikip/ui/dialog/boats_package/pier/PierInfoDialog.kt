/*
 * Shows one pier's name and description. They are looked up in a lifecycleScope coroutine by the
 * "pier_id" argument and the current profile.
 */
package com.caltatia.taxikip.ui.dialog.boats_package.pier

import android.app.Dialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.util.ui.hide
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The pier "pier_id" (an argument) of the profile's city.
 */
class PierInfoDialog : BaseDialog() {

    private val orderRepository: OrderRepository by inject()
    private val profileRepository: ProfileRepository by inject()

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_pier_info, null)
        dialog.setContentView(root)

        // requireArguments throws when the dialog has no arguments; a missing key becomes an empty
        // id.
        val pierId = requireArguments().getString("pier_id") ?: ""
        lifecycleScope.launch {
            val pier = orderRepository.getPier(profileRepository.profile, pierId)
            root.findViewById<ProgressBar>(R.id.pb_pier).hide()
            // A null pier shows error_unknown as the name, and the description is set to null,
            // which leaves it empty.
            root.findViewById<TextView>(R.id.tv_pier_name).text = pier?.name ?: getString(R.string.error_unknown)
            root.findViewById<TextView>(R.id.tv_pier_description).text = pier?.description
        }
    }
}
