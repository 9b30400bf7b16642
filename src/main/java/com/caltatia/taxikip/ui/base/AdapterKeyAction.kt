package com.caltatia.taxikip.ui.base

/**
 * The buttons of a product cell: one more, one less, or add the product to the cart.
 */
enum class AdapterKeyAction {
    KEY_PLUS,
    KEY_MINUS,
    KEY_ADD
}
