/*
 * Lists the boats of one tariff; the tariff id travels in the "tariff_id" argument. setupDialog
 * starts a lifecycleScope coroutine that requests the list and hides the progress bar. It then
 * fills rv_boats through the inner BoatAdapter or shows the warning or error text. Tapping a boat
 * starts BoatsOrderActivity with "boat_id" and dismisses the dialog.
 */
package com.caltatia.taxikip.ui.dialog.boats_package.filter

import android.app.Dialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.response.boats.BoatItem
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.ui.boats.BoatsOrderActivity
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.util.ErrorUtils
import com.caltatia.taxikip.util.RoundUtils
import com.caltatia.taxikip.util.ui.DebouncingOnClickListener
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The boats of a boat tariff; a tap opens BoatsOrderActivity for that boat.
 */
class BoatFilterDialog() : BaseDialog() {

    private val orderRepository: OrderRepository by inject()

    /**
     * Kept in arguments rather than a field, so a dialog rebuilt through the no-argument
     * constructor still has the id.
     */
    constructor(tariffId: String) : this() {
        arguments = bundleOf("tariff_id" to tariffId)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_boat_filter, null)
        dialog.setContentView(root)

        val message = root.findViewById<TextView>(R.id.tv_boats_message)
        lifecycleScope.launch {
            // A missing argument becomes an empty tariff id.
            val result = orderRepository.boatListRequest(requireArguments().getString("tariff_id") ?: "")
            root.findViewById<ProgressBar>(R.id.pb_boats).hide()
            // Warning and Error show their message and set no adapter, so the list stays empty.
            when (result) {
                is RequestResult.Success -> {
                    // An empty success shows empty_list and still sets an adapter with no rows.
                    if (result.data.isEmpty()) message.apply { setText(R.string.empty_list) }.show()
                    root.findViewById<RecyclerView>(R.id.rv_boats).adapter = BoatAdapter(result.data)
                }
                is RequestResult.Warning -> message.apply { setText(ErrorUtils.getErrorDescription(result.info)) }.show()
                is RequestResult.Error -> message.apply { setText(ErrorUtils.getErrorDescription(result.throwable)) }.show()
            }
        }
    }

    /**
     * inner, so row taps can call the dialog's requireActivity and dismiss.
     */
    private inner class BoatAdapter(private val boats: List<BoatItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * A plain anonymous ViewHolder is enough, because onBindViewHolder looks up the views on
         * itemView at each bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_boat, parent, false)
        ) {}

        /**
         * The click handler is replaced on each bind, so a recycled row opens the boat now at its
         * position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = with(holder.itemView) {
            val boat = boats[position]
            findViewById<TextView>(R.id.tv_boat_name).text = boat.name
            findViewById<TextView>(R.id.tv_boat_info).text =
                context.getString(R.string.boat_info, boat.capacity, RoundUtils.roundPrice(boat.price))
            setOnClickListener(object : DebouncingOnClickListener() {
                override fun doClick(v: View?) {
                    // The activity is started before dismiss, while requireActivity still has a
                    // host.
                    startActivity(Intent(requireActivity(), BoatsOrderActivity::class.java).putExtra("boat_id", boat.boatId))
                    dismiss()
                }
            })
        }

        /**
         * The list is fixed at construction; nothing here changes it afterwards.
         */
        override fun getItemCount() = boats.size
    }
}
