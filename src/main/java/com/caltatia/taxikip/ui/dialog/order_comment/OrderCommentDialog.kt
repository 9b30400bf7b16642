package com.caltatia.taxikip.ui.dialog.order_comment

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.ui.dialog.BaseDialog
import com.caltatia.taxikip.ui.dialog.BaseDialogListener
import com.caltatia.taxikip.ui.dialog.order_comment.list.OrderCommentAdapter
import kotlinx.android.synthetic.main.dialog_order_comment.view.*
import kotlinx.android.synthetic.main.item_comment.view.*
import org.koin.android.ext.android.get

/**
 * The order comment (of the stops' order) and each stop's details. The adapter only shows the stops, so on confirm the
 * dialog reads its rows back into the given addresses (changed in place) before the listener runs.
 */
class OrderCommentDialog : BaseDialog {

    private var addressList: List<Address> = emptyList()

    interface OnCommentUpdatedListener : BaseDialogListener {
        fun onOrderClarificationDone(comment: String, addressList: List<Address>)
    }

    constructor() : super()

    constructor(addressList: List<Address>, listener: OnCommentUpdatedListener) : this() {
        this.addressList = addressList
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root = View.inflate(context, R.layout.dialog_order_comment, null)
        dialog.setContentView(root)
        val rows = root.rv_comments
        rows.layoutManager = LinearLayoutManager(context)
        rows.adapter = OrderCommentAdapter(addressList)
        root.et_order_comment.setText(addressList.firstOrNull()?.let { get<OrderRepository>().getOrder(it.orderId)?.comment })
        root.btn_confirm.setOnClickListener {
            addressList.forEachIndexed { index, address ->
                // A row that was never laid out was not edited either: its address stays as it is.
                rows.findViewHolderForAdapterPosition(index)?.itemView?.run {
                    address.apt = ed_apt.text.toString().ifEmpty { null }
                    address.porch = ed_porch.text.toString()
                    address.intercom = ed_intercom.text.toString().ifEmpty { null }
                    address.comment = ed_comment.text.toString()
                    address.responsiblePhone = ed_phone.text.toString().ifEmpty { null }
                }
            }
            (listener as? OnCommentUpdatedListener)?.onOrderClarificationDone(root.et_order_comment.text.toString(), addressList)
            dismiss()
        }
    }
}
