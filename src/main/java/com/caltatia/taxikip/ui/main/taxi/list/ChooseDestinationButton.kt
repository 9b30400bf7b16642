package com.caltatia.taxikip.ui.main.taxi.list

import com.caltatia.taxikip.data.model.base.IHasId

/**
 * The "where to?" button at the top of the first-step list; it opens the address search.
 */
class ChooseDestinationButton : IHasId {
    override val uniqueId: String
        get() = "ChooseDestinationButton"

    override fun uniqueValue() = 0
}
