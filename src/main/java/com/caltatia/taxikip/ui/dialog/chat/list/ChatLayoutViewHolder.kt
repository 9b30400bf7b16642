/*
 * Binds one chat message row: text, HH:mm time, and a side chosen by message type. Type "2" puts
 * the bubble on the right, with accent text and the right-hand background; any other type puts it
 * on the left. Every visual property is set on each bind, so a recycled row keeps nothing from its
 * previous message.
 */
package com.caltatia.taxikip.ui.dialog.chat.list

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.order.OrderChatItem
import com.caltatia.taxikip.ui.base.recyclerview.BaseViewHolder
import com.caltatia.taxikip.ui.base.recyclerview.OnItemClickListener
import com.caltatia.taxikip.util.ui.getColorFromAttr
import com.caltatia.taxikip.util.ui.getDrawableCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatLayoutViewHolder(itemView: View) : BaseViewHolder<OrderChatItem>(itemView) {

	private var listener: OnItemClickListener? = null

	val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())

	override fun bind(data: IHasId) {
		// Any other IHasId throws ClassCastException here; after this, data is smart-cast to
		// OrderChatItem.
		data as OrderChatItem

		itemView.findViewById<TextView>(R.id.message).text = data.text
		// Date reads the value as epoch milliseconds and shows it in the device time zone.
		itemView.findViewById<TextView>(R.id.tv_time).text = formatter.format(Date(data.time.toLong()))

		// Bias 1 pins the container to the right edge of the constraint layout, and bias 0 pins it
		// to the left.
		val bias = if (data.type == "2") 1f else 0f
		val container = itemView.findViewById<FrameLayout>(R.id.message_container)

		val lp = container.layoutParams as ConstraintLayout.LayoutParams
		lp.horizontalBias = bias
		// Mutating lp alone requests no new layout, so it is assigned back.
		container.layoutParams = lp

		val textAlignment = if (data.type == "2") Gravity.END else Gravity.START
		val textColor = if (data.type == "2") R.attr.accent_text else R.attr.content_text
		val bg = if (data.type == "2") R.drawable.chat_right else R.drawable.chat_left

		itemView.findViewById<TextView>(R.id.tv_time).gravity = textAlignment

		itemView.findViewById<TextView>(R.id.message).apply {
			with(itemView.context) {
				setTextColor(getColorFromAttr(textColor))
				background = getDrawableCompat(bg)
			}
		}

		// Fresh params each bind, with END or START gravity, align the bubble inside its
		// container.
		itemView.findViewById<TextView>(R.id.message).layoutParams =
			FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, textAlignment)
	}

	override fun bindClickListener(listener: OnItemClickListener?) {
		this.listener = listener
	}

}
