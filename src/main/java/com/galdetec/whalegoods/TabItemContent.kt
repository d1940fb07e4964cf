package com.galdetec.whalegoods

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Composes the category tab at the list [position]. */
private class TabItemContent(
    private val items: List<String>,
    private val activeTab: MutableState<String>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        position: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Without caller flags for scope, ask the composer: 4 marks changed, 2 unchanged.
        if ((changed and 0xe) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Same for position in the next flag slot: 32 changed, 16 unchanged.
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(position)) 32 else 16)
        }
        // Skips only when the masked flags equal 146 and the composer allows skipping.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            val tab = items[position]
            // Every start here needs its matching end in this branch, inner group closed first.
            composer.startReplaceableGroup(1260520153)
            val selected = tab == activeTab.value
            // The select handler is remembered per tab.
            composer.startReplaceableGroup(1841781482)
            val tabChanged = composer.changed(tab)
            var remembered = composer.rememberedValue()
            // Rebuilt when tab changes or nothing is stored yet; otherwise the same handler
            // instance is reused.
            if (tabChanged || remembered === Composer.Empty) {
                remembered = SelectTabAction(tab, activeTab)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onSelected = remembered as () -> Unit
            composer.endReplaceableGroup()
            CategoryTab(tab, selected, onSelected, composer, 0)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
