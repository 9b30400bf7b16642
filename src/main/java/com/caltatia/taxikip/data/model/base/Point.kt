package com.caltatia.taxikip.data.model.base

/**
 * A place an order can go to: an Address or a ProviderAddress.
 */
interface Point
