/*
 * Puts the passenger picked in SelectPassengerDialog on the activity's order, null included. It
 * then gives that order to the presenter and shows it.
 */
package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import com.caltatia.taxikip.data.model.Passenger
import com.caltatia.taxikip.ui.dialog.passenger.SelectPassengerDialog
import com.caltatia.taxikip.ui.main.taxi.step_creation.StepOrderActivity

class PassengerListener(
    private val stepOrderActivity: StepOrderActivity,
    private val fragment: OrderCreationFragment
) : SelectPassengerDialog.OnPassengerSelectedListener {

    override fun onSelected(passenger: Passenger?) {
        val order = stepOrderActivity.updateOrderPassenger(passenger)
        fragment.presenter.order = order
        fragment.showOrder(order)
    }
}
