/*
 * Row text for the one-tap open button, with the manual-review notice added only when manualReview
 * is true.
 */
package com.galdetec.whalegoods

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class OneTapOpenLabel(val manualReview: Boolean) {
    @Composable
    operator fun RowScope.invoke() { Text(if (manualReview) "一键开店（提交后等人工审核）" else "一键开店") }
}
