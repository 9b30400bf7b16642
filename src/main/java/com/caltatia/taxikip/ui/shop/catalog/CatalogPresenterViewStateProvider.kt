/*
 * Gives Moxy a new CatalogView$$State on each getViewState call, so no two callers share one
 * command queue.
 */
package com.caltatia.taxikip.ui.shop.catalog

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `CatalogPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `CatalogView$$State`()
    }
}
