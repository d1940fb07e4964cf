package com.galdetec.whalegoods

import androidx.compose.ui.graphics.Color

/**
 * 鲸品主题色集合。
 */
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
