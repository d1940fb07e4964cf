/*
 * Renders a Compose tab bar from a list of tab specs, marking one tab as selected and reporting
 * taps through onSelect. ExtensionTabBar settles the selection and each tab's horizontal offset,
 * then lays out one ExtensionTabItem per tab. Each item stacks an ExtensionIconView over a
 * one-line label, both tinted by selection state. Icons are path strings parsed once per icon and
 * scaled from the icon's viewport to the drawn size. Sizes come from ExtensionTabsTokens and
 * colors from ExtensionTabColors.
 */
package com.galdetec.apps.sdk

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ExtensionTabBar(
    tabs: List<ExtensionTabSpec>,
    selectedId: String,
    iconOf: (String) -> ExtensionIcon?,
    onSelect: (String) -> Unit,
    colors: ExtensionTabColors,
    modifier: Modifier = Modifier,
    tokens: ExtensionTabsTokens = ExtensionTabsTokens(),
) {
    // An empty tab list draws nothing, not even the bar background.
    if (tabs.isEmpty()) return
    // An unknown selectedId makes the first tab look selected, but onSelect is not called for this
    // fallback.
    val safeSelectedId = if (tabs.any { it.id == selectedId }) selectedId else tabs.first().id
    val edgeOffset = tokens.edgeOffsetDp

    // Spreads tabs horizontally from -edgeOffset (first) to +edgeOffset (last).
    fun offsetFor(index: Int): Dp {
        // This guard also keeps a single tab from dividing by zero in the step below.
        if (edgeOffset == 0 || tabs.size <= 1) return 0.dp
        // With edgeOffset 8 and 3 tabs, the step is 16 / 2 = 8, giving offsets of -8, 0 and +8 dp.
        return (-edgeOffset + index * (2f * edgeOffset / (tabs.size - 1))).dp
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.barBg)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(tokens.barHeightDp.dp)
                .padding(horizontal = tokens.horizontalPaddingDp.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            tabs.forEachIndexed { index, tab ->
                val onTap = remember(onSelect, tab) { { onSelect(tab.id) } }
                // weight(1f) gives every tab an equal share of the row, and offset then moves each
                // item sideways without changing that share.
                ExtensionTabItem(
                    label = tab.label,
                    icon = iconOf(tab.icon),
                    selected = tab.id == safeSelectedId,
                    colors = colors,
                    tokens = tokens,
                    modifier = Modifier
                        .weight(1f)
                        .offset(x = offsetFor(index)),
                    onClick = onTap,
                )
            }
        }
    }
}

@Composable
private fun ExtensionTabItem(
    label: String,
    icon: ExtensionIcon?,
    selected: Boolean,
    colors: ExtensionTabColors,
    tokens: ExtensionTabsTokens,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val contentColor = if (selected) colors.selected else colors.unselected
    // A null indication turns off the ripple, so a tap gives no visual press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // The offset comes before clickable so the touch area moves with the item, and padding comes
    // after it so the vertical padding is also tappable.
    Column(
        modifier = modifier.offset(y = tokens.itemOffsetYDp.dp).clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        ).padding(vertical = tokens.verticalPaddingDp.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        ExtensionIconView(
            icon = icon,
            tint = contentColor,
            size = tokens.iconSizeDp.dp,
            modifier = Modifier.offset(y = tokens.iconOffsetYDp.dp),
        )
        Spacer(Modifier.height(tokens.iconToLabelDp.dp))
        // Line height is the label size plus 2 sp, so 11 sp text gets 13 sp lines. maxLines keeps
        // the label on one line.
        Text(
            text = label,
            color = contentColor,
            fontSize = tokens.labelSp.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            lineHeight = (tokens.labelSp + 2).sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun ExtensionIconView(icon: ExtensionIcon?, tint: Color, size: Dp, modifier: Modifier = Modifier) {
    // A blank square of the icon size keeps labels aligned with tabs that do have icons.
    if (icon == null) {
        Spacer(modifier.size(size))
        return
    }
    val path = remember(icon) {
        // All path strings are joined into one path. A parse error is caught and gives null, which
        // the check below handles.
        runCatching { PathParser().parsePathString(icon.paths.joinToString(" ")).toPath() }.getOrNull()
    }
    if (path == null) {
        Spacer(modifier.size(size))
        return
    }
    Canvas(modifier = modifier.size(size)) {
        // The factor comes from the width alone and is used on both axes, so a 24-unit viewport on
        // a 48 px canvas gives scale 2.
        val scale = this.size.width / icon.viewportSize
        val drawingStyle = if (icon.filled) {
            Fill
        } else {
            // The stroke is drawn inside the scale transform, so its width scales too: width 2 at
            // scale 2 draws 4 px.
            Stroke(
                width = icon.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
        }
        withTransform({
            scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
        }) {
            drawPath(path = path, color = tint, style = drawingStyle)
        }
    }
}
