/*
 * Derives a tab selection state from the configured tabs, or null when no tab qualifies.
 */
package com.galdetec.apps.sdk

data class ExtensionTabsConfig(
    val tabs: List<ExtensionTabSpec> = emptyList(),
    val tokens: ExtensionTabsTokens = ExtensionTabsTokens(),
) {
    fun state(preferredId: String? = null): ExtensionTabsState? {
        // Drops tabs with a blank id or icon, then keeps the first tab for each duplicate id.
        val uniqueTabs = tabs
            .filter { it.id.isNotBlank() && it.icon.isNotBlank() }
            .distinctBy { it.id }
        if (uniqueTabs.isEmpty()) {
            return null
        }
        // A null or unmatched preferredId falls back to the first remaining tab.
        val selectedId = uniqueTabs.firstOrNull { it.id == preferredId }?.id
            ?: uniqueTabs.first().id
        return ExtensionTabsState(
            tabs = uniqueTabs,
            selectedId = selectedId,
        )
    }
}
