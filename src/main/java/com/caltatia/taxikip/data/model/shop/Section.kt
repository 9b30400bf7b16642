/*
 * A product section, with a mutable isChecked flag that starts false.
 */
package com.caltatia.taxikip.data.model.shop

class Section(
    val sectionId: String,
    val name: String
) {
    var isChecked: Boolean = false
}
