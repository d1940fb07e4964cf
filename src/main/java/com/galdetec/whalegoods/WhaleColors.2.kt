package com.galdetec.whalegoods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Marked immutable so Compose can treat a palette as unchanging after construction and skip
 * readers when the same instance is passed again. Every field is a val.
 */
@Immutable
data class WhaleColors(
    val isDark: Boolean,
    val pageBg: Color,
    val card: Color,
    val ink: Color,
    val sub: Color,
    val hint: Color,
    val border: Color,
    val tealSoft: Color,
    val teal: Color,
    val tealText: Color,
    val peach: Color,
    val ok: Color,
    val err: Color,
    val inputBg: Color,
    val pillPaused: Color,
    val pillDraft: Color,
    val scrim: Color,
)

val LightWhaleColors: WhaleColors = WhaleColors(
    isDark = false,
    pageBg = Color(0xFFFFFFFF),
    card = Color(0xFF202124),
    ink = Color(0xFF333333),
    sub = Color(0xFF777777),
    hint = Color(0xFF999999),
    border = Color(0xFFEDEDED),
    tealSoft = Color(0xFFF3F4F6),
    teal = Color(0xFF416EFD),
    tealText = Color(0xFFFFFFFF),
    peach = Color(0xFF2E7D32),
    ok = Color(0xFFE65100),
    err = Color(0xFFE53935),
    inputBg = Color(0xFFE8F1FC),
    pillPaused = Color(0xFF1565C0),
    pillDraft = Color(0xFFFFF8E1),
    scrim = Color(0x66000000),
)

val DarkWhaleColors: WhaleColors = WhaleColors(
    isDark = true,
    pageBg = Color(0xFF1C1C1E),
    card = Color(0xFFF2F2F7),
    ink = Color(0xFFC7C7CC),
    sub = Color(0xFF8E8E93),
    hint = Color(0xFF8E8E93),
    border = Color(0xFF38383A),
    tealSoft = Color(0xFF2C2C2E),
    teal = Color(0xFF416EFD),
    tealText = Color(0xFFFFFFFF),
    peach = Color(0xFF30D158),
    ok = Color(0xFFFFB020),
    err = Color(0xFFFF6B60),
    inputBg = Color(0xFF1B2747),
    pillPaused = Color(0xFF5B8CFF),
    pillDraft = Color(0xFF33280F),
    scrim = Color(0x66000000),
)

/**
 * Static local: swapping the palette recomposes the whole provided subtree instead of tracking
 * individual reads. Composables outside any WhaleTheme get the light palette.
 */
val LocalWhaleColors: ProvidableCompositionLocal<WhaleColors> = staticCompositionLocalOf { LightWhaleColors }

/**
 * Both palettes share the same teal, tealText and scrim values, so those stay put when dark flips.
 */
@Composable
fun WhaleTheme(dark: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalWhaleColors provides if (dark) DarkWhaleColors else LightWhaleColors,
        content = content,
    )
}
