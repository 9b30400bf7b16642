/*
 * Reads the stored profile and the provider with the given id once, when the first view attaches,
 * and sends that provider to the view; the id must match a provider in the shop repository.
 */
package com.caltatia.taxikip.ui.dialog.provider_info

import android.content.Context
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import moxy.MvpPresenter

class ProviderInfoPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository,
    private val providerId: String
) : MvpPresenter<ProviderInfoView>() {
    lateinit var profile: Profile

    override fun onFirstViewAttach() {
        profile = profileRepository.profile

        val provider = shopRepository.getProvider(providerId)
        viewState.showProvider(provider!!)
    }
}
