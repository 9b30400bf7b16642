/*
 * Groups the coarse and fine location permission names into one array.
 */
package com.caltatia.taxikip.data.const_

import android.Manifest

object AppConstants {
    val PERMISSION_ARRAY_LOCATION = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
}
