/*
 * Converts a cart entry from the order network response into a stored CartItem, turning each
 * additive response into an Additive and the numeric costs into strings. Once the item is built,
 * the ids of its additives are collected and passed through CollectionHelper to fill the
 * additiveIds field.
 */
package com.caltatia.taxikip.data.storage.mappers.shop

import com.caltatia.taxikip.data.model.shop.Additive
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.network.response.order.AdditiveResponse
import com.caltatia.taxikip.data.network.response.order.CartResponseItem
import com.caltatia.taxikip.data.storage.EntityMapper
import com.caltatia.taxikip.util.CollectionHelper

class CartResponseItemToCartItemMapper : EntityMapper<CartResponseItem, CartItem> {

    override fun responseToCached(item: CartResponseItem): CartItem {
        // The additive list is built first because both the constructor and the id list below use
        // it.
        val additiveList = createAdditiveList(item.additiveArray)
        val cartItem = CartItem(
            productId = item.productId,
            typeId = item.typeId!!,
            productName = item.productName,
            typeName = item.typeName,
            additiveList = additiveList,
            quantity = item.quantity,
            typeCost = "${item.typeCost}",
            providerId = "${item.shopProvider}"
        )
        // The ids come from the built list, so they keep the order of additiveArray.
        val listOfAdditiveIds = additiveList.mapTo(ArrayList()) { it.additiveId }
        cartItem.additiveIds = CollectionHelper.convertListToString(listOfAdditiveIds, false)
        return cartItem
    }

    /**
     * Yields one Additive per response in input order, with the cost as text; an empty input gives
     * an empty list.
     */
    private fun createAdditiveList(additiveResponses: List<AdditiveResponse>): List<Additive> {
        val list = mutableListOf<Additive>()
        for (additive: AdditiveResponse in additiveResponses) {
            list.add(Additive(additive.id, additive.name, "${additive.cost}"))
        }
        return list
    }



}
