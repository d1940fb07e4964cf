/*
 * Draws a Compose bottom tab bar whose sizes and colors all come from a token object, and a simple
 * placeholder page. The bar does not track the selection itself: the caller passes the selected id
 * and gets tab ids back through onSelect. The bar splits its width evenly across the tabs and
 * looks up each tab's icon by key. TabIcon scales the icon's vector path data to its canvas, and
 * draws a centered rounded square if parsing or drawing throws.
 */
package top.gartenor.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.gartenor.app.ui.ZgIcon
import top.gartenor.app.ui.ZgTab
import top.gartenor.app.ui.ZgTabTokens
import top.gartenor.app.ui.ZgUiConfig

/**
 * 底栏：所有尺寸与颜色均来自 [tokens]。
 */
@Composable
fun ZgTabBar(
    tabs: List<ZgTab>,
    icons: Map<String, ZgIcon>,
    selectedId: String,
    tokens: ZgTabTokens,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // tabs 为空时兜底使用默认 Tab，避免底栏消失
    val effectiveTabs = tabs.ifEmpty { ZgUiConfig.DEFAULT_TABS }
    // The background is applied before the navigation-bar inset padding, so the bar color also
    // fills the system navigation area while the tabs sit above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(tokens.backgroundArgb.toInt()))
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(tokens.barHeightDp.dp)
        ) {
            // Every tab gets the same width. For example, a 360dp-wide bar with 4 tabs gives 90dp
            // per segment.
            val segment = maxWidth / effectiveTabs.size
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(tokens.barHeightDp.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                for (tab in effectiveTabs) {
                    // Tabs are matched by id. If selectedId matches no tab, all tabs are drawn
                    // inactive. If ids repeat, every matching tab is highlighted.
                    val active = tab.id == selectedId
                    val color = when {
                        // toInt() narrows the token value to the packed 32-bit ARGB Int that
                        // Color(Int) reads.
                        active -> Color(tokens.selectedColorArgb.toInt())
                        else -> Color(tokens.inactiveColorArgb.toInt())
                    }
                    // An icon key that is missing from the map falls back to DEFAULT_ICON, so
                    // every tab still draws an icon.
                    val icon = icons[tab.iconKey] ?: ZgUiConfig.DEFAULT_ICON
                    Box(
                        modifier = Modifier.width(segment),
                        contentAlignment = Alignment.Center
                    ) {
                        // Only this inner column is clickable, so the tap area is the icon, label
                        // and vertical padding, not the full segment. The padding comes after
                        // clickable, so it counts as part of the tap area.
                        Column(
                            modifier = Modifier
                                .clickable { onSelect(tab.id) }
                                .padding(vertical = tokens.verticalPaddingDp.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            TabIcon(icon = icon, tint = color, iconSize = tokens.iconSizeDp.dp)
                            Spacer(modifier = Modifier.height(tokens.iconToLabelDp.dp))
                            // maxLines = 1 stops long labels from wrapping inside the fixed bar
                            // height.
                            Text(
                                text = tab.label,
                                color = color,
                                fontSize = tokens.labelSp.sp,
                                lineHeight = tokens.lineHeightSp.sp,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TabIcon(icon: ZgIcon, tint: Color, iconSize: Dp) {
    Canvas(
        modifier = Modifier.size(iconSize)
    ) {
        // Any exception from parsing or drawing the path goes to onFailure, which draws a fallback
        // shape instead.
        runCatching {
            // 按视口尺寸把图标路径缩放到画布大小
            val scale = size.minDimension / icon.viewportSize
            // All sub-paths are joined into one path string and drawn in a single call, so they
            // share one color and one style.
            val pathString = icon.paths.joinToString(" ")
            val path = PathParser().parsePathString(pathString).toPath()
            val previousSize = drawContext.size
            drawContext.canvas.save()
            // The scale is applied around the origin, so viewport coordinates map straight to
            // pixels. The stroke width is scaled too, which makes strokeWidth effectively a
            // viewport unit.
            drawContext.transform.scale(scale, scale, Offset.Zero)
            drawPath(
                path = path,
                color = tint,
                style = if (icon.filled) Fill else Stroke(width = icon.strokeWidth)
            )
            // Restoring the canvas removes the scale so later drawing in this scope is not
            // affected.
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }.onFailure {
            // 占位：用圆角矩形占位，避免 path 解析或绘制失败时空白
            val side = size.minDimension * 0.72f
            // The fallback square's side is 72% of the shorter canvas side, centered. On a 48px
            // canvas the side is 34.56px, the offset is 6.72px and the corner radius is 8.64px.
            drawRoundRect(
                color = tint,
                topLeft = Offset((size.width - side) / 2f, (size.height - side) / 2f),
                size = Size(side, side),
                cornerRadius = CornerRadius(side * 0.25f)
            )
        }
    }
}

@Composable
fun ZgPlaceholderPage(title: String) {
    // Fills all available space with black and centers the title followed by a fixed notice in
    // grey.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF000000)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "$title · 内容筹备中",
            color = Color(0xFF8A8A8A),
            fontSize = 14.sp
        )
    }
}
