/*
 * Holds the colour tokens for the sign-in screens as one immutable value. The companion object
 * keeps two ready-made palettes, and of(dark) picks one from a single Boolean, so screens never
 * build a palette field by field. The brand colour comes from PaletteAuth.brand, so changing it
 * there restyles both themes at once.
 */
package top.gartenor.app.auth

import androidx.compose.ui.graphics.Color

/**
 * 认证页面的配色令牌。
 * isDark=false 为浅色主题, isDark=true 为深色主题。
 */
data class ZgColors(
    val isDark: Boolean,
    val bg: Color,
    val pill: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val primaryButton: Color,
    val primaryButtonText: Color,
    val heroButton: Color,
    val heroButtonText: Color,
    val outlineButtonBorder: Color,
    val outlineButtonText: Color,
    val backCircle: Color,
    val backIcon: Color,
    val helpText: Color,
    val link: Color,
    val agreementText: Color,
    val danger: Color,
    val wordmark: Color,
) {
    /**
     * The presets are vals on the companion, so they are created once and the same instances are
     * shared by every caller.
     */
    companion object {
        /**
         * The light theme uses PaletteAuth.brand for the primary button, the hero button, links
         * and the wordmark.
         */
        val Light = ZgColors(
            isDark = false,
            bg = Color(0xFFFFFFFF),
            pill = Color(0xFFF5F5F5),
            textPrimary = Color(0xFF0A0A0A),
            textSecondary = Color(0xFF8A8A8E),
            primaryButton = PaletteAuth.brand,
            primaryButtonText = Color(0xFFFFFFFF),
            heroButton = PaletteAuth.brand,
            heroButtonText = Color(0xFFFFFFFF),
            outlineButtonBorder = Color(0xFFE5E5E5),
            outlineButtonText = Color(0xFF0A0A0A),
            backCircle = Color(0xFFF5F5F5),
            backIcon = Color(0xFF0A0A0A),
            helpText = Color(0xFF8F8F91),
            link = PaletteAuth.brand,
            agreementText = Color(0xFF8A8A8E),
            danger = Color(0xFFD92D20),
            // 浅色主题下品牌大标题使用品牌色
            wordmark = PaletteAuth.brand,
        )

        /**
         * The dark theme also flips the hero button to a light fill with dark text, and gives
         * links and the wordmark their own fixed colours instead of the brand colour.
         */
        val Dark = ZgColors(
            isDark = true,
            bg = Color(0xFF0F0F0F),
            pill = Color(0xFF292929),
            textPrimary = Color(0xFFFFFFFF),
            textSecondary = Color(0xFF8E8E93),
            primaryButton = PaletteAuth.brand,
            primaryButtonText = Color(0xFFFFFFFF),
            heroButton = Color(0xFFFFFFFF),
            heroButtonText = Color(0xFF0F0F0F),
            outlineButtonBorder = Color(0xFF3A3A3C),
            outlineButtonText = Color(0xFFFFFFFF),
            backCircle = Color(0xFF1F1F1F),
            backIcon = Color(0xFFFFFFFF),
            helpText = Color(0xFFE5E5E5),
            link = Color(0xFF6B8CFF),
            agreementText = Color(0xFF8E8E93),
            danger = Color(0xFFFF6B6B),
            // 深色主题下品牌大标题使用独立的亮色
            wordmark = Color(0xFF5B7CFF),
        )

        /**
         * of(true) returns Dark and of(false) returns Light; no other state is read.
         */
        fun of(dark: Boolean): ZgColors = if (dark) Dark else Light
    }
}
