/*
 * Binds a fixed list of cities to rows that show each city's name and passes a tapped row's City
 * to OnChooseCityClick. The adapter never changes the list, so item positions stay valid for its
 * lifetime.
 */
package com.caltatia.taxikip.ui.choose_city

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.tenant.City
import com.caltatia.taxikip.util.ui.DebouncingOnClickListener

class ChooseCityAdapter(
    private val cityList: List<City>,
    val listener: OnChooseCityClick
) :
    RecyclerView.Adapter<ChooseCityAdapter.ChooseCityViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ChooseCityViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_choose_city, viewGroup, false)
        return ChooseCityViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ChooseCityViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.tv_city).text = cityList[position].cityName
        // A new debounced listener is set on every bind and replaces the one left on a recycled
        // row.
        viewHolder.itemView.setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(v: View?) {
                // The position is read when the tap happens, not captured at bind time, so the
                // reported city is the one the row currently shows.
                listener.onItemClick(cityList[viewHolder.bindingAdapterPosition])
            }
        })
    }

    override fun getItemCount(): Int {
        return cityList.size
    }

    /**
     * The holder keeps no view references; onBindViewHolder looks the TextView up through itemView
     * on each bind.
     */
    inner class ChooseCityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    interface OnChooseCityClick {
        fun onItemClick(city: City)
    }
}
