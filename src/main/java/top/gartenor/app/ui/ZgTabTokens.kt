package top.gartenor.app.ui

/** 底部 Tab 的视觉 token：尺寸 / 间距 / 字号 / 颜色快照。 */
data class ZgTabTokens(
    val barHeightDp: Int = 54,
    val iconSizeDp: Int = 26,
    val labelSp: Int = 11,
    val lineHeightSp: Int = 13,
    val iconToLabelDp: Int = 2,
    val verticalPaddingDp: Int = 4,
    /** 选中 tint（ARGB） */
    val selectedColorArgb: Long = 0xFF416EFDL,
    /** 未选 tint（ARGB） */
    val inactiveColorArgb: Long = 0xFFB0B0B0L,
    /** 整条背景（ARGB） */
    val backgroundArgb: Long = 0xFF000000L
)
