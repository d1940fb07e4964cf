/*
 * Row text for the hero-image button: a null plan shows the prompt to pick an image and generate a
 * draft, and any non-null plan shows the swap prompt.
 */
package com.galdetec.whalegoods

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galdetec.apps.sdk.WhaleGoodsContentPlanner

/** 按钮文字：未选图时引导，选完后改为「换一张头图」暗示可换 */
internal class HeroPlanButtonText(val heroPlan: WhaleGoodsContentPlanner.Plan?) {
    @Composable
    operator fun RowScope.invoke() { Text(if (heroPlan == null) "选一张头图 → 生成 AI 草稿" else "换一张头图") }
}
