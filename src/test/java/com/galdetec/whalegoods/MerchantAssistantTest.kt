/*
 * Exercises the merchant assistant page, reached from the 我的 tab. It covers opening a business or
 * personal shop, saving a settle account, and drafting, publishing, toggling and previewing a
 * product from a picked image. Picker results are answered with PNG files written to the cache
 * directory, and outcomes are checked both on screen and in WhaleGoodsStore.
 */
package com.galdetec.whalegoods

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.galdetec.apps.sdk.SettleAccount
import com.galdetec.apps.sdk.ShopApply
import com.galdetec.apps.sdk.ShopSubject
import java.io.File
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
@Config(qualifiers = "w400dp-h2400dp")
class MerchantAssistantTest : AppTestBase() {

    /**
     * Logs in, opens the 我的 tab and enters the assistant. The ‹ 返回 label marks that the assistant
     * page is showing.
     */
    private fun openAssistant(phone: String = SELLER_PHONE, password: String = SELLER_PASSWORD) {
        login(phone, password)
        launch()
        click("我的")
        waitFor("鲸好物商家助手")
        click("鲸好物商家助手")
        waitFor("‹ 返回")
    }

    /**
     * Writes a 40×40 PNG into the cache directory and returns its file Uri, so picker results
     * point at a real image whose name the app can read.
     */
    private fun image(name: String): Uri {
        val file = File(context.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun businessShopOpensWithTwoLicenceImagesAndSavesItsSettleAccount() {
        openAssistant()
        waitFor("还没有店铺，选择开店主体：")
        click("○ 企业开店")
        click("上传营业执照")
        // Two images are sent as ClipData items, the way a multi-select picker returns them.
        val licences = Intent().apply {
            clipData = ClipData.newRawUri(null, image("licence-1.png")).apply { addItem(ClipData.Item(image("licence-2.png"))) }
        }
        answerStartedActivity(licences)
        waitFor("已选 2 张营业执照")
        click("一键开店")
        waitFor("开店已成功：我的小店（即时生效，无需审核）")
        waitFor("我的小店 · 营业中")
        // Fields 0 to 2 take the holder name, bank and card number, in their order on screen.
        type(0, "张三")
        type(1, "招商银行")
        type(2, "6225888800001234")
        click("保存结算账户")
        waitFor("结算账户已保存（只影响回款，不影响上架）")
        assertEquals(SettleAccount("张三", "招商银行", "6225888800001234"), WhaleGoodsStore.of(context).currentShop()?.settleAccount)
        click("‹ 返回")
        waitFor("修改昵称")
    }

    @Test
    fun personalShopNeedsAVerifiedRealName() {
        // The buyer account has no verified real name, so a personal opening fails with status
        // none.
        openAssistant(BUYER_PHONE, BUYER_PASSWORD)
        waitFor("一键开店")
        click("一键开店")
        waitFor("开店失败：realNameStatus 个人开店需先完成实名认证（当前 none）")
        assertEquals(null, WhaleGoodsStore.of(context).currentShop())
        auth.logout()
        waitFor("密码登录")
        // Logged in again as the seller, the same button opens the shop.
        openAssistant()
        waitFor("一键开店")
        click("一键开店")
        waitFor("开店已成功：我的小店（即时生效，无需审核）")
    }

    @Test
    fun heroImageDraftIsEditedPublishedToggledAndPreviewed() {
        runBlocking { WhaleGoodsStore.of(context).openShop(ShopApply(ShopSubject.PERSONAL, "verified")) }
        openAssistant()
        waitFor("选一张头图 → 生成 AI 草稿")
        click("选一张头图 → 生成 AI 草稿")
        // A single image comes back through setData, and its file name becomes the draft title.
        answerStartedActivity(Intent().setData(image("红富士苹果.png")))
        waitFor("换一张头图")
        assertTrue(shows("红富士苹果") && shows("39.00") && shows("类目：食品生鲜"))
        // Fields 3 and 4 are title and price. The price 29.9 shows as ¥29.90, next to the default
        // stock of 10.
        type(3, "精品红富士")
        type(4, "29.9")
        click("发布上架")
        waitFor("已上架：精品红富士 · ¥29.90 · 库存 10（用户侧已可见）")
        waitFor("¥29.90 · 库存 10 · 在售")

        click("下架")
        waitFor("¥29.90 · 库存 10 · 已下架")
        click("预览我的店铺（买家视角）")
        // While off the shelf, the product is absent from the buyer preview.
        waitFor("商家还没有上架商品，上架后这里立刻能看到")
        click("收起买家视角")
        click("上架")
        waitFor("¥29.90 · 库存 10 · 在售")
        click("预览我的店铺（买家视角）")
        waitFor("已抢 0 件")
        click("收起买家视角")
        assertFalse(shows("已抢 0 件"))

        click("‹ 返回")
        click("首页")
        waitFor("精品红富士")
        // The product image node may appear only after it loads, so the test waits for it.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("商品图").fetchSemanticsNodes().isNotEmpty() }
    }
}
