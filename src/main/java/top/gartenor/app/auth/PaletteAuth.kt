/*
 * Holds the login screens' brand color, an opaque ARGB value.
 */
package top.gartenor.app.auth

import androidx.compose.ui.graphics.Color

/** 登录界面用到的配色。 */
internal object PaletteAuth {
    val brand = Color(0xFF416EFD)
}
