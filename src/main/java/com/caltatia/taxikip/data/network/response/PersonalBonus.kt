/*
 * Bonus value as a lateinit string; reading it unset throws UninitializedPropertyAccessException.
 */
package com.caltatia.taxikip.data.network.response

class PersonalBonus {
    lateinit var value: String
}
