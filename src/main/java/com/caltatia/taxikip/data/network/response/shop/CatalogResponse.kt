/*
 * A shop catalog answer. The result holds sections, products and properties as flat lists linked
 * by ids: a product's sectionId points to a SectionItem, and its propertyIds point to
 * PropertyItems.
 */
package com.caltatia.taxikip.data.network.response.shop

import com.caltatia.taxikip.data.network.response.base.BaseResponse
import com.google.gson.annotations.SerializedName

class CatalogResponse(
    val result: CatalogResult? = null
) : BaseResponse()

/**
 * Each list is empty, not null, when its key is absent, so callers can iterate without checks.
 */
class CatalogResult(
    val sections: List<SectionItem> = emptyList(),
    val products: List<ProductItem> = emptyList(),
    val properties: List<PropertyItem> = emptyList()
)

/**
 * The target of ProductItem.sectionId; a product with a null sectionId matches no section.
 */
class SectionItem(
    @SerializedName("section_id")
    val sectionId: String = "",
    val name: String = ""
)

/**
 * remainder is the stock at the asked shop address; null means the stock is not counted.
 */
class ProductItem(
    @SerializedName("product_id")
    val productId: String = "",
    @SerializedName("section_id")
    val sectionId: String? = null,
    @SerializedName("type_id")
    val typeId: String = "",
    val name: String = "",
    val price: String = "0",
    val image: String = "",
    @SerializedName("property_ids")
    val propertyIds: List<String> = emptyList(),
    val remainder: Int? = null
)

/**
 * Matched by propertyId against the strings in ProductItem.propertyIds.
 */
class PropertyItem(
    @SerializedName("property_id")
    val propertyId: String = "",
    val name: String = ""
)
