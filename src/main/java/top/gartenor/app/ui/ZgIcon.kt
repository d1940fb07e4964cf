package top.gartenor.app.ui

/**
 * 一枚图标：一组 SVG path + 描边宽 + 视口尺寸。
 *
 * - [paths]：SVG path 命令串（同一 viewportSize²）。
 * - [strokeWidth]：描边宽度（默认 1.5）。
 * - [viewportSize]：path 所在的坐标系（默认 24）。
 * - [filled]：true 时 fill，false 时 stroke。
 */
data class ZgIcon(
    val paths: List<String>,
    val strokeWidth: Float = 1.5f,
    val viewportSize: Float = 24f,
    val filled: Boolean = false
)
