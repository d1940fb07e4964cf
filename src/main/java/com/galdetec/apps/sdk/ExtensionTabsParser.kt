/*
 * Builds an ExtensionTabsConfig for one app id from raw per-app data. Tabs are filtered,
 * de-duplicated and capped at MAX_TABS. Token overrides are clamped into fixed ranges.
 */
package com.galdetec.apps.sdk

object ExtensionTabsParser {
    /**
     * Ids are 1 to 32 characters: a lowercase letter, then lowercase letters, digits or
     * underscores.
     */
    private val ID_RULE = Regex("^[a-z][a-z0-9_]{0,31}$")
    const val MAX_TABS = 6

    fun parse(appId: String, raw: Map<String, RawApp>): ExtensionTabsConfig {
        val app = raw[appId] ?: return ExtensionTabsConfig()
        // Invalid tabs are dropped before distinctBy, so the first valid tab with each id wins and
        // duplicates never use up a slot; a blank label falls back to the id, cut to 12
        // characters.
        val tabs = app.tabs
            .asSequence()
            .filter { it.enabled }
            .filter { ID_RULE.matches(it.id) && it.icon.isNotBlank() && it.icon.length <= 64 }
            .map { ExtensionTabSpec(it.id, it.label.ifBlank { it.id }.take(12), it.icon) }
            .distinctBy { it.id }
            .take(MAX_TABS)
            .toList()
        return ExtensionTabsConfig(tabs, parseTokens(app.tokens))
    }

    internal fun parseTokens(raw: Map<String, Int>): ExtensionTabsTokens {
        val defaults = ExtensionTabsTokens()
        return ExtensionTabsTokens(
            barHeightDp = tokenOr(raw["barHeightDp"], defaults.barHeightDp, 36, 88),
            horizontalPaddingDp = tokenOr(raw["horizontalPaddingDp"], defaults.horizontalPaddingDp, 0, 40),
            edgeOffsetDp = tokenOr(raw["edgeOffsetDp"], defaults.edgeOffsetDp, 0, 40),
            itemOffsetYDp = tokenOr(raw["itemOffsetYDp"], defaults.itemOffsetYDp, -20, 20),
            verticalPaddingDp = tokenOr(raw["verticalPaddingDp"], defaults.verticalPaddingDp, 0, 20),
            iconSizeDp = tokenOr(raw["iconSizeDp"], defaults.iconSizeDp, 12, 40),
            iconOffsetYDp = tokenOr(raw["iconOffsetYDp"], defaults.iconOffsetYDp, -20, 20),
            iconToLabelDp = tokenOr(raw["iconToLabelDp"], defaults.iconToLabelDp, 0, 16),
            labelSp = tokenOr(raw["labelSp"], defaults.labelSp, 8, 20),
        )
    }

    /**
     * A missing token takes the default, and the result is clamped; for example, barHeightDp 100
     * becomes 88 and an absent one becomes 52.
     */
    private fun tokenOr(value: Int?, default: Int, min: Int, max: Int): Int {
        return (value ?: default).coerceIn(min, max)
    }

    data class RawApp(
        val tabs: List<RawTab> = emptyList(),
        val tokens: Map<String, Int> = emptyMap(),
    )
    data class RawTab(
        val id: String = "",
        val label: String = "",
        val icon: String = "",
        val enabled: Boolean = true,
    )
}
