package com.galdetec.whalegoods

import com.galdetec.apps.sdk.Product

/** Resolves the stable key for the product at a given list [position]. */
private class GridItemKeyAt(
    private val key: (Product) -> Any,
    private val items: List<Product>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when position is outside items.
     */
    override fun invoke(position: Int): Any = key(items[position])
}
