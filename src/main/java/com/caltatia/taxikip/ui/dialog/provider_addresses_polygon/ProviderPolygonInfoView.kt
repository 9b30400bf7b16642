/*
 * Declares the commands a presenter can send to the provider polygon screen: provider info with
 * its addresses, a chosen or empty address, marker state and text, and reverse handling, each
 * marked for one execution.
 */
package com.caltatia.taxikip.ui.dialog.provider_addresses_polygon

import com.caltatia.taxikip.data.model.base.BaseAddress
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.Provider
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ProviderPolygonInfoView : MvpView {
    @OneExecution
    fun showProviderInfo(provider: Provider, addressList: List<IHasId>)
    @OneExecution
    fun showAddress(address: BaseAddress?)
    @OneExecution
    fun handleReverse()
    @OneExecution
    fun showMarkerState(isEnabled: Boolean)
    @OneExecution
    fun showMarkerText(text: String)
    @OneExecution
    fun unlockMovedWithReverseFlag()
}
