/*
 * Routes address picks from the shop address selection dialog into the activity's presenter and
 * answers the dialog's remainder and cart checks; placeholder addresses reopen autocomplete
 * instead.
 */
package com.caltatia.taxikip.ui.main.provider

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.base.Point
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.ui.dialog.address_shop_selection.AddressShopSelectionDialog

class MainProviderTouchAddressListener(private val activity: MainProviderActivity,
                                       private val tariffId: String) :
    AddressShopSelectionDialog.OnAddressUpdatedListener {

    override fun onAddressSelected(address: Point, deliveryType: String) {
        if (address is Address) {
            // Placeholder addresses have to be picked through autocomplete first
            if (address.useType != "FAKE" && address.useType != "SELECT_ON_THE_MAP") {
                activity.presenter.handleSelectedAddress(address, activity.presenter.getNewAddressId(address, deliveryType))
            } else {
                activity.openAutocompleteDialog(address)
            }
        } else if (address is ProviderAddress) {
            val hasShortProducts = activity.presenter.hasShortRemainders(address.addressId)
            // The last argument is true only when no short remainders were found for this address
            // id.
            activity.presenter.setAddress(address, deliveryType, !hasShortProducts)
        }
    }

    /**
     * The id is derived using the order's current delivery type, since the dialog passes none
     * here.
     */
    override fun checkProductRemainders(address: Point) =
        activity.presenter.hasShortRemainders(activity.presenter.getNewAddressId(address, activity.presenter.order.deliveryType))


    /**
     * Only the cart for this listener's tariff id is checked.
     */
    override fun cartListIsEmpty() =
        activity.presenter.getCartList(tariffId).isEmpty()


}
