/*
 * Both the first load and each send run in presenterScope and end in showResult, so on success the
 * view gets the message list the server returned, for a send as well. Warnings and thrown errors
 * both reach the view as ScreenState.Warning with a localized text, and neither changes the shown
 * list.
 */
package com.caltatia.taxikip.ui.dialog.chat

import android.content.Context
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.response.order.ChatMessageListResponse
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.state.ScreenState
import com.caltatia.taxikip.util.ErrorUtils
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * The chat of the order orderId (its server id): loads the messages when the view first attaches
 * and sends new ones. A sent message ends in ScreenState.Success(1), a load in Success().
 */
class ChatPresenter(
    private val context: Context,
    private val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository,
    private val orderId: String
) : MvpPresenter<ChatView>() {

    override fun onFirstViewAttach() {
        viewState.showMessageListLoader()
        presenterScope.launch { showResult(orderRepository.chatMessagesRequest(orderId), 0) }
    }

    fun sendMessage(text: String) {
        // A blank text sends nothing and shows no loading state; otherwise the text is trimmed
        // before it goes out, so "  hi " is sent as "hi".
        if (text.isBlank()) return
        viewState.showScreenState(ScreenState.Loading)
        presenterScope.launch {
            showResult(orderRepository.sendChatMessage(profileRepository.profile, orderId, text.trim()), 1)
        }
    }

    /**
     * success becomes the ScreenState.Success code, so the view can tell a finished load (0) from
     * a finished send (1).
     */
    private fun showResult(result: RequestResult<ChatMessageListResponse>, success: Int) {
        when (result) {
            is RequestResult.Success -> {
                viewState.showMessageList(result.data.result)
                viewState.showScreenState(ScreenState.Success(success))
            }
            is RequestResult.Warning -> viewState.showScreenState(
                ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(result.info))))
            is RequestResult.Error -> viewState.showScreenState(
                ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(result.throwable))))
        }
    }
}
