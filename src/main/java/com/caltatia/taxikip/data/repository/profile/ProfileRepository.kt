package com.caltatia.taxikip.data.repository.profile

import android.content.Context
import com.caltatia.taxikip.data.model.Profile
import com.caltatia.taxikip.data.network.ApiClient
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.response.profile.SignInResponse
import com.caltatia.taxikip.data.repository.result
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The client's profile, kept in SharedPreferences as Gson JSON.
 */
class ProfileRepository(context: Context, private val apiClient: ApiClient) {

    private val preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE)
    private val gson = Gson()

    private var current: Profile? = null

    /**
     * One profile shared by every reader (a default one until something is stored), so a change
     * made in place is the profile's; updateProfile stores it and makes the given one shared.
     */
    @get:Synchronized
    val profile: Profile
        get() = current ?: (preferences.getString(KEY_PROFILE, null)?.let(::fromJson) ?: Profile()).also { current = it }

    suspend fun getProfileAsync(): Profile = withContext(Dispatchers.IO) { profile }

    fun updateProfile(profile: Profile) {
        current = profile
        preferences.edit().putString(KEY_PROFILE, gson.toJson(profile)).apply()
    }

    /**
     * Stores the city only while the stored profile is still the one with this id.
     */
    suspend fun setProfileCityIdAsync(id: Long, cityId: String?) = withContext(Dispatchers.IO) {
        profile.takeIf { it.id == id }?.let { updateProfile(it.apply { this.cityId = cityId ?: "" }) }
    }

    /**
     * Signs the phone in; on success the stored profile becomes authorized with the server's client
     * id, name and client type.
     */
    suspend fun signIn(phone: String): RequestResult<SignInResponse> {
        val result = apiClient.service.signIn(phone, getProfileAsync().cityId).result()
        if (result is RequestResult.Success) {
            val signed = result.data.result
            // A new instance, so holders of the old one see the sign-in as a change.
            updateProfile(fromJson(gson.toJson(getProfileAsync())).apply {
                authorized = true
                this.phone = phone
                clientId = signed?.clientId ?: ""
                name = signed?.name ?: ""
                clientType = signed?.clientType ?: clientType
            })
        }
        return result
    }

    private fun fromJson(json: String) = gson.fromJson(json, Profile::class.java)

    companion object {
        private const val KEY_PROFILE = "profile"
    }
}
