/*
 * Declares the commands a catalog screen accepts: analytics events, the filter button, sections
 * with their products, one updated product, a provider id, toolbar text and a screen state. Every
 * one is marked OneExecution, so a command waits in Moxy's queue only until it has been delivered
 * once, and a view that attaches later does not receive it again.
 */
package com.caltatia.taxikip.ui.shop.catalog

import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.Product
import com.caltatia.taxikip.data.model.shop.Section
import com.caltatia.taxikip.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface CatalogView : MvpView {

    @OneExecution
    fun pushFirebaseEvent(itemId: String, argument: Map<String, String>)

    @OneExecution
    fun showFilterButton(filterExist: Boolean)

    @OneExecution
    fun showSectionList(sectionList: List<Section>, products: List<IHasId>)

    @OneExecution
    fun showUpdatedProduct(product: Product)

    @OneExecution
    fun showProviderId(providerId: String)

    @OneExecution
    fun setToolbarText(text: String)

    @OneExecution
    fun showScreenState(screenState: ScreenState)
}
