package com.caltatia.taxikip.ui.base.recyclerview

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import timber.log.Timber

/**
 * FlexboxLayoutManager that survives a layout pass over a list that changed under it: the list
 * is swapped between layout managers while it scrolls, and Flexbox then may index past its
 * cached lines.
 */
class FlexboxLayoutManagerWrapper(context: Context) : FlexboxLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Timber.e(e)
        }
    }
}
