/*
 * Compares two Address values by position, so sorting with it gives ascending position order.
 */
package com.caltatia.taxikip.ui.main.taxi.fragments

import com.caltatia.taxikip.data.model.Address

class AddressPositionComparator : Comparator<Address> {
    override fun compare(o1: Address, o2: Address): Int {
        return compareValues(o1.position, o2.position)
    }

}
