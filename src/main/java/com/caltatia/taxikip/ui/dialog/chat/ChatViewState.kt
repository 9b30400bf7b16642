/*
 * Records and forwards chat view calls under Moxy. Each ChatView method wraps its arguments in a
 * command, registers that command in viewCommands, then calls every attached view directly. Each
 * command's apply makes the same call on a view, so viewCommands can deliver it to a view that
 * attaches later.
 */
package com.caltatia.taxikip.ui.dialog.chat

import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `ChatView$$State` : MvpViewState<ChatView>(), ChatView {

	inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<ChatView>("showScreenState", OneExecutionStateStrategy::class.java) {

		override fun apply(view: ChatView) {
			view.showScreenState(screenState)
		}

	}

	inner class ShowMessageListCommand(val messageList: List<IHasId>) : ViewCommand<ChatView>("showMessageList", OneExecutionStateStrategy::class.java) {

		override fun apply(view: ChatView) {
			view.showMessageList(messageList)
		}

	}

	inner class ShowMessageListLoaderCommand : ViewCommand<ChatView>("showMessageListLoader", OneExecutionStateStrategy::class.java) {

		override fun apply(view: ChatView) {
			view.showMessageListLoader()
		}

	}

	override fun showScreenState(screenState: ScreenState) {
		val command =
			ShowScreenStateCommand(screenState)

		// Under OneExecutionStateStrategy this queues the command before any view sees it.
		viewCommands.beforeApply(command)

		// With no view attached, returning here skips afterApply, so the command stays queued and
		// runs once a view attaches.
		if (hasNotView()) return

		views.forEach { it.showScreenState(screenState) }

		// Removes the delivered command so it is not replayed on a later attach.
		viewCommands.afterApply(command)
	}

	override fun showMessageList(messageList: List<IHasId>) {
		val command = ShowMessageListCommand(messageList)

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showMessageList(messageList) }

		viewCommands.afterApply(command)
	}

	override fun showMessageListLoader() {
		val command = ShowMessageListLoaderCommand()

		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach { it.showMessageListLoader() }

		viewCommands.afterApply(command)
	}
}
