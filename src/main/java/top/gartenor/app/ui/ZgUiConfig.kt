/*
 * Bundles the bottom-tab setup: an ordered tab list, an icon table keyed by string, and visual
 * tokens. Each of these defaults to a companion-object value, so ZgUiConfig() alone yields a
 * complete configuration. Tabs reach their icons indirectly: iconFor looks up the tab's iconKey in
 * icons. A tab whose key is absent gets null, and the caller must handle that. version and
 * minAppVersion default to 0 and are only carried here, not read.
 */
package top.gartenor.app.ui

/** 聚合 Tab 配置的全部参数：tab 列表 + icon 表 + 视觉 token。 */
data class ZgUiConfig(
    val version: Int = 0,
    val minAppVersion: Int = 0,
    val tabs: List<ZgTab> = DEFAULT_TABS,
    val icons: Map<String, ZgIcon> = DEFAULT_ICONS,
    val tokens: ZgTabTokens = ZgTabTokens()
) {
    /**
     * 取 tab 的 icon —— 找不到时返回 null。
     */
    fun iconFor(tab: ZgTab): ZgIcon? = icons[tab.iconKey]

    /**
     * Companion properties initialize in declaration order, and ZgUiConfig() reads DEFAULT_TABS
     * and DEFAULT_ICONS as parameter defaults, so DEFAULT must stay below them. Each default tab
     * key has a matching DEFAULT_ICONS entry, so iconFor never returns null under the defaults. A
     * new tab needs an icon entry added here as well. All these paths use the 24 viewport and are
     * stroked at width 1.5.
     */
    companion object {
        /** 4 个默认 tab —— 顺序即 UI 顺序 */
        val DEFAULT_TABS = listOf(
            ZgTab(id = "home", label = "首页", iconKey = "tab.home"),
            ZgTab(id = "you", label = "懂你", iconKey = "tab.you"),
            ZgTab(id = "discover", label = "发现", iconKey = "tab.discover"),
            ZgTab(id = "mine", label = "我的", iconKey = "tab.mine")
        )

        /**
         * inline SVG 兜底 path（24 视口），使用默认描边参数。
         */
        val DEFAULT_ICONS: Map<String, ZgIcon> = mapOf(
            // 极简房子：屋脊 + 主体矩形 + 门洞（双 path stroke）
            "tab.home" to ZgIcon(
                paths = listOf(
                    "M3.5,10.3 L12,3.4 L20.5,10.3 V20 A1.2,1.2 0 0 1 19.3,21.2 H4.7 A1.2,1.2 0 0 1 3.5,20 Z",
                    "M9.6,21.2 V14.8 H14.4 V21.2"
                )
            ),
            // 极简爱心：对称轮廓（单 path stroke）
            "tab.you" to ZgIcon(
                paths = listOf(
                    "M12,20.4 C12,20.4 3.6,14.9 3.6,9.4 C3.6,6.5 5.8,4.4 8.5,4.4 C10.2,4.4 11.5,5.3 12,6.6 C12.5,5.3 13.8,4.4 15.5,4.4 C18.2,4.4 20.4,6.5 20.4,9.4 C20.4,14.9 12,20.4 12,20.4 Z"
                )
            ),
            // 极简指南针：圆 + 菱形指针（双 path）
            "tab.discover" to ZgIcon(
                paths = listOf(
                    "M12,3 A9,9 0 1 0 12,21 A9,9 0 1 0 12,3 Z",
                    "M15.8,8.2 L13.6,13.6 L8.2,15.8 L10.4,10.4 Z"
                )
            ),
            // 极简头像：圆 + 肩线（双 path）
            "tab.mine" to ZgIcon(
                paths = listOf(
                    "M12,4.2 A3.9,3.9 0 1 0 12,12 A3.9,3.9 0 1 0 12,4.2 Z",
                    "M4.6,20.6 C4.6,16.4 7.9,13.4 12,13.4 C16.1,13.4 19.4,16.4 19.4,20.6"
                )
            )
        )

        /** 全局兜底图标：单个线性圆圈 */
        val DEFAULT_ICON = ZgIcon(
            paths = listOf("M12,5 A7,7 0 1 0 12,19 A7,7 0 1 0 12,5 Z")
        )

        /** 默认配置实例 */
        val DEFAULT = ZgUiConfig()
    }
}
