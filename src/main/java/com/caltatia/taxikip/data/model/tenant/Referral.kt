/*
 * A referral whose referralId can be sent to activateReferral.
 */
package com.caltatia.taxikip.data.model.tenant

class Referral(
    val referralId: String,
    val cityId: String
)
