/*
 * Row text for the preview toggle: true shows the label to collapse the buyer view, and false
 * shows the label to preview the shop.
 */
package com.galdetec.whalegoods

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PreviewToggleLabel(val showPreview: Boolean) {
    @Composable
    operator fun RowScope.invoke() { Text(if (showPreview) "收起买家视角" else "预览我的店铺（买家视角）") }
}
