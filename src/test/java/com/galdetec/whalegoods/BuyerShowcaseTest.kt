/*
 * Drives the buyer's home list through the UI. seed fills the store with one shop and three listed
 * products, then login and launch bring up MainActivity. The steps click, type and wait on visible
 * text, and later steps read the store back to confirm stock after each purchase.
 */
package com.galdetec.whalegoods

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galdetec.apps.sdk.PublishProductRequest
import com.galdetec.apps.sdk.ShopApply
import com.galdetec.apps.sdk.ShopSubject
import com.galdetec.apps.sdk.WhaleGoodsResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.gartenor.app.AppTestBase

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class BuyerShowcaseTest : AppTestBase() {

    /**
     * Opens a verified personal shop, publishes three products and returns a map from title to id.
     * Each Ok cast throws if a call fails, which stops the test early.
     */
    private fun seed(): Map<String, String> = runBlocking {
        val store = WhaleGoodsStore.of(context)
        val shop = (store.openShop(ShopApply(ShopSubject.PERSONAL, "verified")) as WhaleGoodsResult.Ok).value
        listOf(
            PublishProductRequest(shop.id, "坚果礼盒", listOf("a.jpg"), priceFen = 5990, stock = 5, tags = listOf("年货", "送礼"), categoryPath = listOf("零食饮料")),
            PublishProductRequest(shop.id, "挂耳咖啡", listOf("b.jpg"), priceFen = 2990, stock = 1, categoryPath = listOf("零食饮料")),
            PublishProductRequest(shop.id, "收纳箱", listOf("c.jpg"), priceFen = 3900, stock = 9, categoryPath = listOf("家居日用")),
        ).associate { req -> req.title to (store.publishProduct(req) as WhaleGoodsResult.Ok).value.id }
    }

    @Test
    fun listsFiltersAndSearchesListedProducts() {
        seed()
        login()
        launch()
        waitFor("坚果礼盒")
        assertTrue(shows("¥59.90") && shows("年货") && shows("送礼"))
        // Each of the three cards starts with a sold count of zero.
        assertEquals(3, compose.onAllNodesWithText("已抢 0 件").fetchSemanticsNodes().size)
        val tabs = listOf("推荐", "零食饮料", "家居日用")
        tabs.forEach { assertTrue(it, shows(it)) }
        // The category text may match more than one node, so the first match is clicked.
        compose.onAllNodesWithText("家居日用")[0].performClick()
        waitFor("收纳箱")
        assertFalse(shows("坚果礼盒"))
        // The test returns to 推荐 first so the keyword search covers every category.
        click("推荐")
        type(0, "咖啡")
        waitFor("挂耳咖啡")
        assertFalse(shows("收纳箱"))
        type(0, "没有这种东西")
        waitFor("没有匹配的商品，换个词或切换类目看看")
    }

    @Test
    fun backOnADetailReturnsToTheList() {
        seed()
        login()
        launch()
        click("收纳箱")
        waitFor("立即购买")
        // Back is sent on the UI thread. The list must return and the activity must stay open.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("坚果礼盒")
        assertFalse(shows("立即购买"))
        assertFalse(compose.activity.isFinishing)
    }

    @Test
    fun buyingFromTheDetailPlacesAPaidOrder() {
        val ids = seed()
        login()
        launch()
        waitFor("挂耳咖啡")
        click("挂耳咖啡")
        waitFor("立即购买")
        assertTrue(shows("零食饮料", substring = true))
        click("立即购买")
        // Placing the order marks it paid at once.
        waitFor("下单成功（一期假支付，已标记已付）")
        assertTrue(shows("¥29.90 · 数量 1", substring = true))
        // The last one sold: stock 0, taken off the shelf and out of the list.
        compose.waitUntil(5_000) { !shows("挂耳咖啡") }
        val store = WhaleGoodsStore.of(context)
        val sold = runBlocking { (store.getProduct(ids.getValue("挂耳咖啡")) as WhaleGoodsResult.Ok).value }
        // One unit was in stock and one was bought, which leaves 0.
        assertEquals(0, sold.stock)
        click("坚果礼盒")
        waitFor("立即购买")
        click("立即购买")
        // The nut box started with 5 units, so after one sale it shows one sold and its stock is
        // 4.
        waitFor("已抢 1 件")
        assertEquals(4, runBlocking { (store.getProduct(ids.getValue("坚果礼盒")) as WhaleGoodsResult.Ok).value.stock })
        compose.onNodeWithText("¥59.90 · 数量 1", substring = true).assertExists()
    }
}
