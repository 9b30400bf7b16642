/*
 * Shows the stops of an order in a RecyclerView, one row per Address, with the address label,
 * prefilled apartment, porch, comment, phone and intercom fields, connector lines and a point
 * marker. onBindViewHolder passes the position and address to the holder's bind, which reads the
 * outer addressList size to decide on the lower connector line. The phone field's watcher only
 * changes that field's background.
 */
package com.caltatia.taxikip.ui.dialog.order_comment.list

import android.content.Context
import android.graphics.Bitmap
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.ui.other.maps.utils.PointUtils
import com.caltatia.taxikip.util.ui.getDrawableCompat

import kotlinx.android.synthetic.main.item_comment.view.*

class OrderCommentAdapter(val addressList: List<Address>): RecyclerView.Adapter<OrderCommentAdapter.OrderCommentHolder>() {


    // Inflates with attachToRoot false because RecyclerView attaches the row itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderCommentHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment,parent,false)
        return OrderCommentHolder(view)
    }

    override fun onBindViewHolder(holder: OrderCommentHolder, position: Int) {
        // The position is passed as well as the address, so bind can choose the marker and the
        // connector lines.
        holder.bind(position,addressList[position])
    }
    
    // Draws the position number onto the gray point drawable, so the stop at position 2 shows "2".
    private fun textOnBitmap(context: Context, position: Int): Bitmap {
        return PointUtils.drawTextToBitmap(
            context,
            R.drawable.point_gray_filled,
            position.toString(),
            false
        )
    }

    override fun getItemCount() = addressList.size

    // The class is inner so that bind can read addressList.size from the adapter.
    inner class OrderCommentHolder(view: View): RecyclerView.ViewHolder(view) {

        fun bind(position: Int, address: Address) = with(itemView) {

            tv_address.text = address.label

            // Connector lines to the previous and next points
            gap_line1.visibility = if (position > 0) View.VISIBLE else View.GONE

            // With three addresses, position 2 hides this line because 2 < 2 is false. A single
            // address shows neither line.
            gap_line2.visibility = if (position < addressList.size - 1) View.VISIBLE else View.GONE

            ed_apt.setText(address.apt)

            ed_porch.setText(address.porch)

            ed_comment.setText(address.comment)

            ed_phone.setText(address.responsiblePhone)
            // A null intercom leaves the field's text as it is.
            address.intercom?.let {
                ed_intercom.setText(it)
            }
            // An empty phone starts with the warning background. The watcher below switches
            // between the warning and normal backgrounds as the text changes.
            if (ed_phone.text.isNullOrEmpty())
                ed_phone.background = context.getDrawableCompat(R.drawable.edt_bg_warning)
            ed_phone.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    s?.let {
                        if (it.isNotEmpty())
                            ed_phone.background = context.getDrawableCompat(R.drawable.selector_edit_text)
                        else
                            ed_phone.background = context.getDrawableCompat(R.drawable.edt_bg_warning)
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {}

            })
            // The first stop gets the accent point. Every later stop gets a numbered gray bitmap.
            if (position==0)
                iv_point.setImageResource(R.drawable.point_accent)
            else
                iv_point.setImageBitmap(textOnBitmap(context,position))
            // Only the porch and comment rows are shown, although the apartment and intercom
            // fields are still filled above.
            ly_apt.visibility=View.GONE
            ly_porch.visibility=View.VISIBLE
            ly_intercom.visibility=View.GONE
            ly_comment.visibility=View.VISIBLE
        }
    }

}
