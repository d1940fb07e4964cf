/*
 * Groups three Compose colors: bar background, selected and unselected.
 */
package com.galdetec.apps.sdk

import androidx.compose.ui.graphics.Color

data class ExtensionTabColors(
    val barBg: Color,
    val selected: Color,
    val unselected: Color,
)
