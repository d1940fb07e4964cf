package com.galdetec.whalegoods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * 鲸品主题色集合。
 *
 * Marked immutable so Compose can treat a palette as unchanging after construction and skip
 * readers when the same instance is passed again. Every field is a val.
 */
@Immutable
data class WhaleColors(
    val dark: Boolean,
    // 表面
    val cardBg: Color,
    val text: Color,
    val textSoft: Color,
    val dim: Color,
    val dimSoft: Color,
    val outline: Color,
    val surfaceAlt: Color,
    // 按钮 / 状态
    val accent: Color,
    val onAccent: Color,
    val success: Color,
    val warn: Color,
    val danger: Color,
    // 提示卡背景 & 文字
    val infoBg: Color,
    val infoText: Color,
    val warnBg: Color,
    // 弹窗遮罩
    val overlay: Color,
)

val LightWhaleColors: WhaleColors = WhaleColors(
    dark = false,
    cardBg = Color(0xFFFFFFFF),
    text = Color(0xFF202124),
    textSoft = Color(0xFF333333),
    dim = Color(0xFF777777),
    dimSoft = Color(0xFF999999),
    outline = Color(0xFFEDEDED),
    surfaceAlt = Color(0xFFF3F4F6),
    accent = Color(0xFF416EFD),
    onAccent = Color(0xFFFFFFFF),
    success = Color(0xFF2E7D32),
    warn = Color(0xFFE65100),
    danger = Color(0xFFE53935),
    infoBg = Color(0xFFE8F1FC),
    infoText = Color(0xFF1565C0),
    warnBg = Color(0xFFFFF8E1),
    overlay = Color(0x66000000),
)

val DarkWhaleColors: WhaleColors = WhaleColors(
    dark = true,
    cardBg = Color(0xFF1C1C1E),
    text = Color(0xFFF2F2F7),
    textSoft = Color(0xFFC7C7CC),
    dim = Color(0xFF8E8E93),
    dimSoft = Color(0xFF8E8E93),
    outline = Color(0xFF38383A),
    surfaceAlt = Color(0xFF2C2C2E),
    accent = Color(0xFF416EFD),
    onAccent = Color(0xFFFFFFFF),
    success = Color(0xFF30D158),
    warn = Color(0xFFFFB020),
    danger = Color(0xFFFF6B60),
    infoBg = Color(0xFF1B2747),
    infoText = Color(0xFF5B8CFF),
    warnBg = Color(0xFF33280F),
    overlay = Color(0x66000000),
)

/**
 * Static local: swapping the palette recomposes the whole provided subtree instead of tracking
 * individual reads. Composables outside any WhaleTheme get the light palette.
 */
val LocalWhaleColors: ProvidableCompositionLocal<WhaleColors> = staticCompositionLocalOf { LightWhaleColors }

/**
 * Both palettes share the same accent, onAccent and overlay values, so those stay put when dark flips.
 */
@Composable
fun WhaleTheme(dark: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalWhaleColors provides if (dark) DarkWhaleColors else LightWhaleColors,
        content = content,
    )
}
