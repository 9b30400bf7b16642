package com.caltatia.taxikip.ui.dialog.date_interval_selection

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope

class IntervalSelectionPresenter(
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository
) : MvpPresenter<IntervalSelectionView>() {

    private var intervalJob: Job? = null

    /**
     * The view loads the first date's intervals on showProfile, once its pickers exist.
     */
    override fun onFirstViewAttach() {
        viewState.showProfile(profileRepository.profile)
    }

    /**
     * Loads the delivery intervals of the cart's provider on the date ("dd.MM.yyyy"); a newer call
     * cancels one still loading. A failed request or an empty cart shows no intervals. The time,
     * addresses and cost do not change the server's intervals.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getOrderPrice(date: String, time: String?, addresses: List<Address>, cartList: List<CartItem>, summaryCost: String) {
        intervalJob?.cancel()
        val providerId = cartList.firstOrNull()?.providerId ?: return viewState.showIntervalList(listOf())
        viewState.showLoadingState(true)
        intervalJob = presenterScope.launch {
            val result = shopRepository.intervalListRequest(profileRepository.profile, providerId, date)
            viewState.showLoadingState(false)
            viewState.showIntervalList(if (result is RequestResult.Success) result.data else listOf())
        }
    }
}
