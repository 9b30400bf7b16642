package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import com.caltatia.taxikip.ui.main.taxi.step_creation.StepOrderActivity
import com.caltatia.taxikip.util.DateTimeListener

/**
 * The picked time becomes the order time; the price request that follows shows it.
 */
class TuneTimePickerAction(
    @Suppress("UNUSED_PARAMETER") stepOrderActivity: StepOrderActivity,
    private val fragment: OrderCreationFragment
) : DateTimeListener.OnAction {

    override fun setTime(orderTime: String) {
        fragment.presenter.updateOrder(fragment.presenter.order.apply { this.orderTime = orderTime })
        fragment.startCostRequest()
    }
}
