/*
 * Maps a server tariff group into a TariffGroup holding just its groupId and name, passed straight
 * through with no checks or defaults.
 */
package com.caltatia.taxikip.data.storage.mappers.tariff

import com.caltatia.taxikip.data.model.tariff.TariffGroup
import com.caltatia.taxikip.data.network.response.tenant.tariff.TariffGroupResponse
import com.caltatia.taxikip.data.storage.EntityMapper

class TariffGroupResponseToTariffGroupMapper : EntityMapper<TariffGroupResponse, TariffGroup> {

    override fun responseToCached(item: TariffGroupResponse): TariffGroup = TariffGroup(item.groupId, item.name)
}
