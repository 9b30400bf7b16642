/*
 * A screen block that points to a configuration by configId.
 */
package com.caltatia.taxikip.data.model.tenant.config

class ScreenBlock(val configId: String)
