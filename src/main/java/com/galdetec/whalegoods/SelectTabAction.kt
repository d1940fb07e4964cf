package com.galdetec.whalegoods

import androidx.compose.runtime.MutableState

/** Selects [tab] as the active tab. */
private class SelectTabAction(
    private val tab: String,
    private val activeTab: MutableState<String>,
) : () -> Unit {
    /**
     * Overwrites any earlier selection; the previous tab is not kept.
     */
    override fun invoke() {
        activeTab.value = tab
    }
}
