/*
 * An empty type with no fields, so Gson maps nothing into it.
 */
package com.caltatia.taxikip.data.network.response

class ClientBalancesBonusSystem
