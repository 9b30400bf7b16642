/*
 * Commands the interval-selection presenter sends to its dialog; each is OneExecution, so Moxy
 * applies it once and does not replay it after it has run.
 */
package com.caltatia.taxikip.ui.dialog.date_interval_selection

import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.model.shop.OrderTimeInterval
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface IntervalSelectionView : MvpView {
    @OneExecution
    fun showIntervalList(intervalList: List<OrderTimeInterval>)

    @OneExecution
    fun showLoadingState(loading: Boolean)

    @OneExecution
    fun showProfile(profile: Profile)
}
