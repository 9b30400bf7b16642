/*
 * An empty type with no fields; Gson fills nothing into it.
 */
package com.caltatia.taxikip.data.network.response.order

class AdditionalOptions
