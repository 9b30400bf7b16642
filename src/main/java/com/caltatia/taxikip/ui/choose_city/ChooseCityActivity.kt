/*
 * Shows the cities named in the app configuration and saves the one the user taps into the
 * profile. Inside lifecycleScope, the configuration is fetched first. Only then does showCities
 * read the cached configuration and the tenant city list and hand the matching cities to
 * ChooseCityAdapter. A tap writes the city id into the profile, returns RESULT_OK and finishes.
 * The intent extra "arg_allow_back_action" decides both whether the up arrow shows and whether
 * back may leave without a choice.
 */
package com.caltatia.taxikip.ui.choose_city

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.tenant.City
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.ui.base.MvpLocalizedCompatActivity
import com.caltatia.taxikip.ui.view.recyclerview.DividerItemDecorator
import com.caltatia.taxikip.util.ui.UiUtils
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class ChooseCityActivity : MvpLocalizedCompatActivity(R.layout.activity_choose_city) {

    private val tenantRepository: TenantRepository by inject()
    private val profileRepository: ProfileRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.select_city)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra("arg_allow_back_action", false))
        // The configuration and the cities come from the server on first use.
        lifecycleScope.launch {
            tenantRepository.appConfiguration()
            showCities()
        }
    }

    private fun showCities() {
        // The order of rows follows the tenant list, not the configuration. For example,
        // configuration ids 7 and 3 with tenant cities 1, 3, 7 give the rows 3, 7.
        val cityIds = tenantRepository.getAppConfiguration().cityList.map { it.cityId }
        val allCities = tenantRepository.getTenantCityList().filter { it.cityId in cityIds }
        findViewById<RecyclerView>(R.id.choose_city_rv).adapter =
            ChooseCityAdapter(
                allCities,
                object : ChooseCityAdapter.OnChooseCityClick {
                    override fun onItemClick(city: City) {
                        // The profile object is changed in place by apply, and that same object is
                        // passed to updateProfile.
                        profileRepository.updateProfile(profileRepository.profile.apply { this.cityId = city.cityId })
                        // RESULT_OK tells the caller a city was saved; leaving by back keeps the
                        // Activity default of RESULT_CANCELED.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            )
        // The divider is added after the adapter is set, once per showCities run.
        findViewById<RecyclerView>(R.id.choose_city_rv)
            .addItemDecoration(DividerItemDecorator(this, false, false, null, null, false))
    }

    override fun onBackPressed() {
        when {
            // When the extra is false, back never closes the screen; the snackbar repeats the
            // prompt, so the only way out is picking a city.
            intent.getBooleanExtra("arg_allow_back_action", false) -> super.onBackPressed()
            else -> UiUtils.showSnackBar(getString(R.string.select_city), this)
        }
    }
}
