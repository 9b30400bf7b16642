package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import com.caltatia.taxikip.ui.main.taxi.step_creation.StepOrderActivity
import com.caltatia.taxikip.ui.payment.PaymentDialog

/**
 * The payment row shows the profile's payment type, so the presenter's profile is reloaded after
 * the activity stored the new type.
 */
class PaymentTypeListener(
    private val stepOrderActivity: StepOrderActivity,
    private val fragment: OrderCreationFragment
) : PaymentDialog.OnPaymentSelectedListener {

    override fun onPaymentSelected(paymentType: String) {
        val order = stepOrderActivity.updatePaymentType(paymentType)
        fragment.presenter.order = order
        fragment.presenter.updateProfile()
        fragment.showOrder(order)
    }
}
