/*
 * A screen configuration identified by id, which defaults to 0.
 */
package com.caltatia.taxikip.data.model.tenant.config

class ScreenConfig(val id: Long = 0L)
