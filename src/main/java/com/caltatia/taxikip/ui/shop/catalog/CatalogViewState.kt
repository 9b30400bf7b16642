/*
 * Implements CatalogView as a Moxy view state that sits between the caller and the real views.
 * Every call becomes a ViewCommand, is queued, and is forwarded to all attached views. The inner
 * command classes hold each call's arguments so that a queued call can be replayed later through
 * apply. All seven methods follow the same order: queue with beforeApply, stop if no view is
 * attached, call each view, then afterApply. All seven use OneExecutionStateStrategy, under which
 * a command leaves the queue once it has run.
 */
package com.caltatia.taxikip.ui.shop.catalog

import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.Product
import com.caltatia.taxikip.data.model.shop.Section
import com.caltatia.taxikip.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `CatalogView$$State` : MvpViewState<CatalogView>(), CatalogView {

    /**
     * The first constructor argument is the command's tag, and the strategy class decides how long
     * the command stays queued; apply only forwards the stored values.
     */
    inner class PushFirebaseEventCommand(val itemId: String, val argument: Map<String, String>) : ViewCommand<CatalogView>("pushFirebaseEvent", OneExecutionStateStrategy::class.java) {

        override fun apply(view: CatalogView) {
            view.pushFirebaseEvent(itemId, argument)
        }
    }

    inner class ShowFilterButtonCommand(val filterExist: Boolean) : ViewCommand<CatalogView>("showFilterButton", OneExecutionStateStrategy::class.java) {

        override fun apply(view: CatalogView) {
            view.showFilterButton(filterExist)
        }
    }

    /**
     * Stores the two lists as given, with no copy, so a list changed before a queued command is
     * applied reaches the view in its changed form.
     */
    inner class ShowSectionListCommand(val sectionList: List<Section>, val products: List<IHasId>) : ViewCommand<CatalogView>("showSectionList", OneExecutionStateStrategy::class.java) {

        override fun apply(view: CatalogView) {
            view.showSectionList(sectionList, products)
        }
    }

    inner class ShowUpdatedProductCommand(val product: Product) : ViewCommand<CatalogView>("showUpdatedProduct", OneExecutionStateStrategy::class.java) {

        override fun apply(view: CatalogView) {
            view.showUpdatedProduct(product)
        }
    }

    inner class ShowProviderIdCommand(val providerId: String) : ViewCommand<CatalogView>("showProviderId", OneExecutionStateStrategy::class.java) {

        override fun apply(view: CatalogView) {
            view.showProviderId(providerId)
        }
    }

    inner class SetToolbarTextCommand(val text: String) : ViewCommand<CatalogView>("setToolbarText", OneExecutionStateStrategy::class.java) {

        override fun apply(view: CatalogView) {
            view.setToolbarText(text)
        }
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<CatalogView>("showScreenState", OneExecutionStateStrategy::class.java) {

        override fun apply(view: CatalogView) {
            view.showScreenState(screenState)
        }
    }

    /**
     * beforeApply comes first so that the call is queued even when no view is attached.
     */
    override fun pushFirebaseEvent(itemId: String, argument: Map<String, String>) {
        val command = PushFirebaseEventCommand(itemId, argument)

        viewCommands.beforeApply(command)

        // Returning before afterApply leaves the command in the queue, so it runs when a view next
        // attaches.
        if (hasNotView()) return

        // The views are called directly rather than through command.apply; both reach the same
        // method with the same arguments.
        views.forEach { it.pushFirebaseEvent(itemId, argument) }

        // Under OneExecutionStateStrategy this removes the command, so a view that attaches later
        // does not get the same event twice.
        viewCommands.afterApply(command)
    }

    override fun showFilterButton(filterExist: Boolean) {
        val command = ShowFilterButtonCommand(filterExist)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showFilterButton(filterExist) }

        viewCommands.afterApply(command)
    }

    /**
     * Follows the same order as pushFirebaseEvent. If several section updates pile up while no
     * view is attached, each one is applied in turn on attach, not only the last.
     */
    override fun showSectionList(sectionList: List<Section>, products: List<IHasId>) {
        val command = ShowSectionListCommand(sectionList, products)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showSectionList(sectionList, products) }

        viewCommands.afterApply(command)
    }

    override fun showUpdatedProduct(product: Product) {
        val command = ShowUpdatedProductCommand(product)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showUpdatedProduct(product) }

        viewCommands.afterApply(command)
    }

    override fun showProviderId(providerId: String) {
        val command = ShowProviderIdCommand(providerId)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showProviderId(providerId) }

        viewCommands.afterApply(command)
    }

    override fun setToolbarText(text: String) {
        val command = SetToolbarTextCommand(text)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.setToolbarText(text) }

        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showScreenState(screenState) }

        viewCommands.afterApply(command)
    }
}
