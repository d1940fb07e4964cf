/*
 * Default tab-bar sizes, in dp except labelSp; ExtensionTabsParser.parseTokens clamps any
 * overrides into per-field ranges.
 */
package com.galdetec.apps.sdk

data class ExtensionTabsTokens(
    val barHeightDp: Int = 52,
    val horizontalPaddingDp: Int = 0,
    val edgeOffsetDp: Int = 7,
    val itemOffsetYDp: Int = -1,
    val verticalPaddingDp: Int = 3,
    val iconSizeDp: Int = 26,
    val iconOffsetYDp: Int = 0,
    val iconToLabelDp: Int = 1,
    val labelSp: Int = 11,
)
