/*
 * Pairs the tab specs with the id of the selected tab.
 */
package com.galdetec.apps.sdk

data class ExtensionTabsState(
    val tabs: List<ExtensionTabSpec>,
    val selectedId: String,
)
