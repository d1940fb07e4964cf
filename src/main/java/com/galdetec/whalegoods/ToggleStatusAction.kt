/*
 * Binds one product to the toggle callback, so each call passes that same product.
 */
package com.galdetec.whalegoods

import com.galdetec.apps.sdk.Product

internal class ToggleStatusAction(val onToggleStatus: (Product) -> Unit, val product: Product) : () -> Unit {
    override fun invoke() { onToggleStatus(product) }
}
