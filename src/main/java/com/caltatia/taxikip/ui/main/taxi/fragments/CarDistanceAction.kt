/*
 * Waits a fixed pause, then asks the presenter's geo repository for a distance matrix from the
 * given cars to the first order address. It shows one duration per car on the UI context, or
 * records the error with Crashlytics.
 */
package com.caltatia.taxikip.ui.main.taxi.fragments

import com.caltatia.taxikip.data.model.Car
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.network.RequestGeoResult
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class CarDistanceAction(
        private val delayLong: Long,
        private val presenter: MainPresenter,
        private val profile: Profile,
        private val carList: List<Car>
) {
    suspend operator fun invoke() {
        delay(delayLong)

        val response = presenter.geoRepository.distanceMatrixRequest(
                profile,
                carList,
                presenter.addressList[0].location
        )

        if (response is RequestGeoResult.Success)
            withContext(presenter.UI) {
                // A missing duration becomes 1, so results [120, null] show as [120, 1], and the
                // list keeps one entry per result.
                val durations = response.data.results.map { it.duration ?: 1 }
                presenter.viewState.showCarsDuration(durations)
            }
        else if (response is RequestGeoResult.Error) response.run {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }

    }

}
