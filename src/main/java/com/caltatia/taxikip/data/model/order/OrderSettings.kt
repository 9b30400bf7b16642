/*
 * Settings of an order; a new Order starts with isChatEnabled false.
 */
package com.caltatia.taxikip.data.model.order

class OrderSettings(val isChatEnabled: Boolean)
