/*
 * Applies the OrderCommentDialog result. The comment goes onto the activity's order, which the
 * fragment shows. Then the address list the dialog returns replaces both the activity's list and
 * the presenter's list.
 */
package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.ui.dialog.order_comment.OrderCommentDialog
import com.caltatia.taxikip.ui.main.taxi.step_creation.StepOrderActivity

class CommentListener(
    private val stepOrderActivity: StepOrderActivity,
    private val fragment: OrderCreationFragment
) : OrderCommentDialog.OnCommentUpdatedListener {

    override fun onOrderClarificationDone(comment: String, addressList: List<Address>) {
        val order = stepOrderActivity.updateOrderComment(comment)
        fragment.presenter.order = order
        fragment.showOrder(order)
        stepOrderActivity.updateAddressList(addressList.toMutableList())
        fragment.presenter.updateAddresses(addressList)
    }
}
