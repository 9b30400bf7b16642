package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import android.content.Intent
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.tariff.Tariff
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteDialog
import com.caltatia.taxikip.ui.main.taxi.step_creation.StepOrderActivity
import com.caltatia.taxikip.ui.map.MapActivity

/**
 * An address picked for point index, as on the main screen: it replaces that point or is appended
 * past the end; single-point tariffs always replace the pickup. "Select on the map" goes through
 * MapActivity instead.
 */
class AutocompleteListener(
    private val tariff: Tariff,
    private val addressList: MutableList<Address>,
    private val stepOrderActivity: StepOrderActivity,
    private val fragment: OrderCreationFragment
) : AutocompleteDialog.AutocompleteDialogListener {

    override fun select(address: Address, index: Int) {
        if (address.useType == "SELECT_ON_THE_MAP") {
            fragment.startActivityForResult(
                Intent(stepOrderActivity, MapActivity::class.java)
                    .putExtra("point_order_id", fragment.presenter.order.id)
                    .putExtra("point_num_key", index),
                2461
            )
            return
        }
        val onlyOnePoint = tariff.addressCount == "one_only" && !tariff.allowOfferPrice
        if ((!onlyOnePoint && index != 0) || addressList.isEmpty()) {
            if (index < addressList.size) addressList[index] = address else addressList.add(address)
        } else {
            addressList[0] = address
        }
        stepOrderActivity.updateAddressList(addressList)
        fragment.presenter.updateAddresses(addressList)
        fragment.startCostRequest()
    }
}
