package com.caltatia.taxikip.data

import android.content.Context

/**
 * Flags and texts kept in the app's SharedPreferences. Absent flags read false, absent texts "".
 */
class PreferencesHelper(context: Context) {

    private val preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    fun isPrefEnabled(key: String): Boolean = preferences.getBoolean(key, false)

    fun setPref(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun saveText(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getText(key: String): String = preferences.getString(key, null) ?: ""
}
