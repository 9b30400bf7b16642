/*
 * Declares the chat screen's Moxy view contract; every command is OneExecution, so it reaches a
 * view once and is not replayed after that.
 */
package com.caltatia.taxikip.ui.dialog.chat

import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ChatView : MvpView {

    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun showMessageList(messageList: List<IHasId>)

    @OneExecution
    fun showMessageListLoader()

}
