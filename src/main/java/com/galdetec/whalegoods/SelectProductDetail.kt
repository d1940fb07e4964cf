/*
 * Holds one product and a shared state, and writes the product into that state each time it is
 * invoked.
 */
package com.galdetec.whalegoods

import androidx.compose.runtime.MutableState

import com.galdetec.apps.sdk.Product

/** Shows the detail of [product]. */
private class SelectProductDetail(
    private val product: Product,
    private val detailOf: MutableState<Product?>,
) : () -> Unit {
    override fun invoke() {
        // Any Compose code that reads detailOf then recomposes.
        detailOf.value = product
    }
}
