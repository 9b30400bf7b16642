/*
 * Takes the passenger picker's result, checks sw_passenger exactly when a passenger was chosen,
 * and sends the choice, which may be null, to the presenter.
 */
package com.caltatia.taxikip.ui.shop.checkout

import androidx.appcompat.widget.SwitchCompat

import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Passenger
import com.caltatia.taxikip.ui.dialog.passenger.SelectPassengerDialog

class PassengerSelectedListener(private val activity: ShopCheckoutActivity) : SelectPassengerDialog.OnPassengerSelectedListener {
    override fun onSelected(passenger: Passenger?) {
        val swPassenger = activity.findViewById<SwitchCompat>(R.id.sw_passenger)

        // Keeps the switch in step with the result, so a null result unchecks it.
        swPassenger.isChecked = passenger != null

        activity.presenter.updatePassenger(passenger)
    }
}
