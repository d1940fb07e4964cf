package top.gartenor.app.ui

/** 一个底部 Tab 入口 */
data class ZgTab(
    val id: String,
    val label: String,
    val iconKey: String
)
