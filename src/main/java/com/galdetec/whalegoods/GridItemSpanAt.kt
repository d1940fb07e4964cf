package com.galdetec.whalegoods

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.galdetec.apps.sdk.Product

/** Resolves the grid span for the product at a given list [position]. */
private class GridItemSpanAt(
    private val span: (LazyGridItemSpanScope, Product) -> GridItemSpan,
    private val items: List<Product>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes the scope through unchanged with the product at position; out-of-range positions
     * throw.
     */
    override fun invoke(scope: LazyGridItemSpanScope, position: Int): GridItemSpan =
        span(scope, items[position])
}
