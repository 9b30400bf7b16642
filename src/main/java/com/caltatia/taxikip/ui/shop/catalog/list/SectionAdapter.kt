/*
 * Binds Section objects to chips in a RecyclerView. The sections themselves carry the checked
 * flags, so the adapter only re-renders rows after a flag changes, through setItems, updateItem or
 * makeNoSelected.
 */
package com.caltatia.taxikip.ui.shop.catalog.list

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.shop.Section
import com.google.android.material.chip.Chip

/**
 * The catalog's section chips; a chip is checked when its Section.isChecked is.
 */
class SectionAdapter(
    private val context: Context,
    private var sectionList: List<Section>,
    private val onClick: (Section) -> Unit
) : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>() {

    class SectionViewHolder(val chip: Chip) : RecyclerView.ViewHolder(chip)

    /**
     * Replaces the whole list and redraws every row. The list is held by reference, so changes
     * made to it afterwards show only after a notify.
     */
    fun setItems(list: List<Section>) {
        sectionList = list
        notifyDataSetChanged()
    }

    fun updateItem(section: Section) {
        // Finds the section with indexOf, which compares by equals; a section that is not in the
        // list is ignored.
        sectionList.indexOf(section).takeIf { it >= 0 }?.let { notifyItemChanged(it) }
    }

    /**
     * A position outside the list is ignored; otherwise the section is unchecked and its row
     * redrawn.
     */
    fun makeNoSelected(position: Int) {
        sectionList.getOrNull(position)?.let {
            it.isChecked = false
            notifyItemChanged(position)
        }
    }

    override fun getItemCount() = sectionList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SectionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_section, parent, false) as Chip)

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        val section = sectionList[position]
        holder.chip.text = section.name
        holder.chip.isChecked = section.isChecked
        // The chip toggles itself on a tap; the section decides what it shows.
        holder.chip.setOnClickListener {
            // onClick runs first so it can change section.isChecked; the next line then overrides
            // the chip's own toggle with that value.
            onClick(section)
            holder.chip.isChecked = section.isChecked
        }
    }
}
