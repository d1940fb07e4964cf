package com.galdetec.whalegoods

import com.galdetec.apps.sdk.Product

/** Resolves the reusable-node content type for the product at a given list [position]. */
private class GridItemContentTypeAt(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>,
) : (Int) -> Any? {
    /**
     * Delegates with the product at position; position must be below items.size.
     */
    override fun invoke(position: Int): Any? = contentType(items[position])
}
