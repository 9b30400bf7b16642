/*
 * A bottom sheet that shows one order's chat and sends messages through a Moxy ChatPresenter. The
 * presenter calls back into showMessageList, showMessageListLoader and showScreenState; this view
 * only renders and forwards the send tap with the typed text. The arguments must carry "order_id";
 * newInstance attaches them.
 */
package com.caltatia.taxikip.ui.dialog.chat

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.ui.base.BottomSheetStyledMvpDialog
import com.caltatia.taxikip.ui.base.recyclerview.BaseItemsAdapter
import com.caltatia.taxikip.ui.base.recyclerview.OnItemClickListener
import com.caltatia.taxikip.util.ui.UiUtils
import com.caltatia.taxikip.util.ui.hide
import com.caltatia.taxikip.util.ui.show
import kotlinx.android.synthetic.main.dialog_chat.view.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

/**
 * Bottom sheet with the chat of one order (argument "order_id", the server id); the client's own
 * messages are on the right.
 */
class ChatDialog : BottomSheetStyledMvpDialog(), ChatView {

    /**
     * Inflated lazily on first use, when context is available.
     */
    override val root: ViewGroup by lazy { View.inflate(context, R.layout.dialog_chat, null) as ViewGroup }

    /**
     * Message rows ignore taps; the adapter gets a listener that does nothing.
     */
    private val adapter = BaseItemsAdapter(object : OnItemClickListener {
        override fun onItemClick(item: IHasId) {}
    })

    val presenter by moxyPresenter {
        // The other three dependencies come from Koin's get(); a missing "order_id" becomes an
        // empty string.
        ChatPresenter(get(), get(), get(), requireArguments().getString("order_id").orEmpty())
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        root.rv_chat.adapter = adapter
        // Sends the raw text; the field is cleared only when the presenter reports success with
        // result 1.
        root.btn_send.setOnClickListener { presenter.sendMessage(root.et_message.text.toString()) }
    }

    override fun showScreenState(screenState: ScreenState) {
        // Every state change hides pb_chat; only showMessageListLoader shows it again.
        root.pb_chat.hide()
        // Send is disabled only while Loading, so no second send starts during a request.
        root.btn_send.isEnabled = screenState !is ScreenState.Loading
        when (screenState) {
            is ScreenState.Success -> if (screenState.result == 1) root.et_message.text.clear()
            is ScreenState.Warning -> UiUtils.showSnackBar(screenState.errorMessage, requireActivity())
            else -> {}
        }
    }

    override fun showMessageList(messageList: List<IHasId>) {
        adapter.submitList(messageList)
        // Scrolls to the newest message; an empty list skips this, since its last index would be
        // -1.
        if (messageList.isNotEmpty()) root.rv_chat.scrollToPosition(messageList.size - 1)
    }

    override fun showMessageListLoader() {
        root.pb_chat.show()
    }

    companion object {
        fun newInstance(bundle: Bundle): ChatDialog = ChatDialog().apply { arguments = bundle }
    }
}
