/*
 * Builds the main screen as a content area that picks a page from the selected tab id, above a tab
 * bar that writes the selection back. Tabs, icons and colour tokens are read from ZgUiConfigStore
 * on every composition, while a one-time effect loads and then fetches that config.
 */
package top.gartenor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.galdetec.whalegoods.WhaleGoodsUserContent
import top.gartenor.app.mine.ZgMinePage
import top.gartenor.app.ui.ZgUiConfig
import top.gartenor.app.ui.ZgUiConfigStore
import top.gartenor.app.update.ZgUpdateViewModel

/**
 * 顶部页面（首页橱窗 / 我的 / 其余占位页）+ 底部 [ZgUiConfig] 导航（图标/文案/Token 均来自 [ZgUiConfigStore]）。
 */
@Composable
fun WhaleHomeShell(dark: Boolean, updateVm: ZgUpdateViewModel) {
    val context = LocalContext.current
    val cfg = ZgUiConfigStore.config
    // An empty configured list falls back to DEFAULT_TABS, so the first() calls below rely on that
    // default being non-empty.
    val tabs = cfg.tabs.ifEmpty { ZgUiConfig.DEFAULT_TABS }

    // Holding the id rather than an index keeps the choice valid across saved-state restore even
    // if tab order changes.
    var selectedTab by rememberSaveable { mutableStateOf(tabs.first().id) }

    // The Unit key runs this once per entry into composition, and load finishes before fetch
    // starts.
    LaunchedEffect(Unit) {
        ZgUiConfigStore.load(context)
        ZgUiConfigStore.fetch(context, applyNow = true)
    }

    // If a newer config drops the saved id, the first tab is shown, but selectedTab keeps the old
    // id until the next tap.
    val activeTab = tabs.firstOrNull { it.id == selectedTab } ?: tabs.first()

    // backgroundArgb goes through toInt, so a Long such as 0xFF112233 wraps to the negative Int
    // that Color(Int) reads as ARGB.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(cfg.tokens.backgroundArgb.toInt())),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the page all height left after the tab bar.
        Box(modifier = Modifier.weight(1f)) {
            // Any id other than "home" or "mine" gets a placeholder titled with the tab label.
            when (activeTab.id) {
                "home" -> WhaleGoodsUserContent(dark = dark)
                "mine" -> ZgMinePage(dark, updateVm)
                else -> ZgPlaceholderPage(
                    title = activeTab.label,
                )
            }
        }
        ZgTabBar(
            tabs = tabs,
            icons = cfg.icons,
            selectedId = activeTab.id,
            tokens = cfg.tokens,
            onSelect = { selectedTab = it },
        )
    }
}
