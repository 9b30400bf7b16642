package com.caltatia.taxikip.data.model.base

/**
 * Common type of Address and ProviderAddress.
 */
interface BaseAddress
