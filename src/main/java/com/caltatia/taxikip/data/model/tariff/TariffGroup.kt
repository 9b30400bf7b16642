/*
 * A named tariff group; as a data class, it is equal to another only when both fields match.
 */
package com.caltatia.taxikip.data.model.tariff

data class TariffGroup(
    val groupId: String,
    val name: String
)
