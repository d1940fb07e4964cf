/*
 * Row text for a product's status button: only a LISTED product shows the unlist label, and every
 * other status shows the list label.
 */
package com.galdetec.whalegoods

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.ProductStatus

internal class ToggleStatusLabel(val product: Product) {
    @Composable
    operator fun RowScope.invoke() { Text(if (product.status == ProductStatus.LISTED) "下架" else "上架") }
}
