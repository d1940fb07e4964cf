/*
 * Drives the home shell under Robolectric through the AppTestBase helpers (login, launch, click,
 * waitFor, shows). It checks that the built-in tab bar switches between four pages. It also checks
 * that a signed UI-config envelope failing verification leaves ZgUiConfigStore on
 * ZgUiConfig.DEFAULT, both when fetched at shell start and when read from the cache file by load.
 */
package top.gartenor.app

import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.gartenor.app.ui.ZgUiConfig
import top.gartenor.app.ui.ZgUiConfigStore

@RunWith(RobolectricTestRunner::class)
class HomeShellTest : AppTestBase() {

    @Test
    fun tabBarFromTheBuiltInConfigSwitchesPages() {
        login()
        launch()
        for (label in listOf("首页", "懂你", "发现", "我的")) assertTrue(label, shows(label))
        // The first tab's page is shown straight after launch, before any tab is clicked.
        waitFor("还没有商家开店，先去「鲸好物商家助手」开店")
        click("懂你")
        waitFor("懂你 · 内容筹备中")
        click("发现")
        waitFor("发现 · 内容筹备中")
        click("我的")
        waitFor("修改昵称")
        assertTrue(shows("小鲸"))
        click("首页")
        waitFor("搜索商品")
    }

    @Test
    fun anEnvelopeThatFailsTheSignatureKeepsTheBuiltInTabs() {
        // From the server: fetched when the shell starts, rejected, nothing cached.
        login()
        launch()
        // The config fetch runs in the background, so the test polls up to 10 s for the store to
        // record an error.
        compose.waitUntil(10_000) { ZgUiConfigStore.lastError != null }
        assertEquals("签名校验失败", ZgUiConfigStore.lastError)
        assertEquals(ZgUiConfig.DEFAULT, ZgUiConfigStore.config)
        val cache = File(context.filesDir, "zg-ui-config.cache.json")
        assertTrue(!cache.exists())
        // From the cache file read at start.
        cache.writeText(URL(backend.base + "/ui/config.json").readText())
        // resetAppSingletons clears the store's loaded flag and puts DEFAULT back, so load below
        // runs as at a new process start.
        resetAppSingletons()
        ZgUiConfigStore.load(context)
        assertEquals(ZgUiConfig.DEFAULT, ZgUiConfigStore.config)
        assertEquals("内置默认", ZgUiConfigStore.source)
    }
}
