package com.caltatia.taxikip.data.storage.mappers.tenant

import com.caltatia.taxikip.data.model.tenant.Tips
import com.caltatia.taxikip.data.storage.EntityMapper

/**
 * Reads the TIPS_VALUES preference, written as "type:value,value,..." (e.g. "percent:5,10,15").
 * Text without a type gives type ""; empty text gives no values.
 */
class TipsValuesToTipsMapper : EntityMapper<String, Tips> {

    override fun responseToCached(item: String): Tips = Tips(
        item.substringBefore(':', ""),
        item.substringAfter(':').split(',').map { it.trim() }.filter { it.isNotEmpty() }
    )
}
