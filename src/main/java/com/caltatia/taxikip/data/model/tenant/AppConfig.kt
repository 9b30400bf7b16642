package com.caltatia.taxikip.data.model.tenant

import com.caltatia.taxikip.data.model.tenant.config.ScreenCity

/**
 * cityList names the cities this app offers, a subset of the tenant's cities.
 */
class AppConfig(val cityList: List<ScreenCity> = emptyList())
