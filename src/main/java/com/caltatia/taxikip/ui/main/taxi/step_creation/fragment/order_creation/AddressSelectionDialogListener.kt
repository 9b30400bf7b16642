package com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation

import android.content.Intent
import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.ui.dialog.address_selection.AddressSelectionDialog
import com.caltatia.taxikip.ui.main.taxi.step_creation.StepOrderActivity
import com.caltatia.taxikip.ui.map.MapActivity

/**
 * The stops edited in AddressSelectionDialog (it is given addressList without the pickup) go back
 * behind the pickup addressList[0] and are repriced; a stop picked on the map goes through
 * MapActivity, whose result the fragment handles.
 */
class AddressSelectionDialogListener(
    private val addressList: MutableList<Address>,
    private val stepOrderActivity: StepOrderActivity,
    private val fragment: OrderCreationFragment
) : AddressSelectionDialog.OnAddressUpdatedListener {

    override fun onMapSelected(index: Int) {
        fragment.startActivityForResult(
            Intent(stepOrderActivity, MapActivity::class.java)
                .putExtra("point_order_id", fragment.presenter.order.id)
                .putExtra("point_num_key", index),
            2461
        )
    }

    override fun onAddressesUpdated(addressList: List<Address>) {
        val newList = (listOf(this.addressList[0]) + addressList).toMutableList()
        stepOrderActivity.updateAddressList(newList)
        fragment.presenter.updateAddresses(newList)
        fragment.startCostRequest()
    }
}
