package com.caltatia.taxikip.data.network.response.tenant

/**
 * The cities the tenant serves. Not an error envelope: the answer is always this list.
 */
class TenantCityResult(
    val cities: List<TenantCityItem> = emptyList()
)
