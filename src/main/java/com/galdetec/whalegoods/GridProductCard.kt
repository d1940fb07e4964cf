package com.galdetec.whalegoods

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.galdetec.apps.sdk.Product

/** Composes the product card for the product at the grid's list [position]. */
private class GridProductCard(
    private val items: List<Product>,
    private val soldCountTemplate: String,
    private val soldCounts: MutableState<Map<String, Int>>,
    private val detailOf: MutableState<Product?>,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyGridItemScope,
        position: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C461@19441L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // Without caller flags for scope, ask the composer: 4 marks changed, 2 unchanged.
        if ((changed and 0xe) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(position)) 32 else 16)
        }
        // Skips only when the masked flags equal 146 and skipping is allowed.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    dirty, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:461)"
                )
            }
            val product = items[position]
            composer.startReplaceableGroup(1780665810)
            // Ids missing from soldCounts show 0, e.g. an empty map gives every card 0.
            val soldCount = soldCounts.value[product.id] ?: 0
            // A new detail handler is built each time this card composes.
            ProductCard(
                product,
                soldCount,
                soldCountTemplate,
                SelectProductDetail(product, detailOf),
                composer,
                Product.`$stable`,
            )
            // Closes the group opened above; both must stay in this branch.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
