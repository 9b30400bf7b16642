/*
 * Shows tariff groups as checkable items, where each Pair's Boolean sets the checked state and the
 * group supplies the label. setItems swaps the list and redraws every row. A click reports the
 * group and its bound position to GroupSelectedListener.
 */
package com.caltatia.taxikip.ui.main.taxi.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.tariff.TariffGroup
import kotlinx.android.synthetic.main.item_tariff_group.view.*

class TariffGroupAdapter() :
    RecyclerView.Adapter<TariffGroupAdapter.ViewHolder>() {

    // The list is kept by reference, not copied.
    private var groupList: List<Pair<Boolean, TariffGroup>> = listOf()
    private var listener: GroupSelectedListener? = null

    constructor(groupList: List<Pair<Boolean, TariffGroup>>, listener: GroupSelectedListener) : this() {
        this.groupList = groupList
        this.listener = listener
    }

    fun setItems(groupList: List<Pair<Boolean, TariffGroup>>) {
        this.groupList = groupList
        notifyDataSetChanged()
    }

    interface GroupSelectedListener {
        fun onGroupSelected(tariffGroup: TariffGroup, position: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val group = groupList[position].second

        holder.itemView.tv_group_name.isChecked = groupList[position].first
        holder.itemView.tv_group_name.text = group.name

        /**
         * A group with id "0" gets no click handler, so tapping it reports nothing. Passing null
         * also clears a handler left on a recycled view.
         */
        if (group.groupId == "0") {
            holder.itemView.setOnClickListener(null)
        } else {
            // The position is captured at bind time. setItems rebinds every row through
            // notifyDataSetChanged.
            holder.itemView.setOnClickListener {
                listener?.onGroupSelected(
                    group,
                    position
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tariff_group, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = groupList.size

}
