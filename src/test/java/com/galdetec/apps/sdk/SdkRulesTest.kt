/*
 * Unit tests for the goods SDK's rule objects, with no store or Android state involved. They cover
 * WhaleGoodsRules field and status checks, ShopOpeningRules with its gates,
 * WhaleGoodsContentPlanner and the WhaleGoodsShowcase listing helpers. Each check returns a
 * WhaleGoodsResult, and the tests read its Ok or Err side, error code, message or blamed field.
 */
package com.galdetec.apps.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SdkRulesTest {
    /**
     * Gives the field named by an Err, or null for an Ok, so a test can assert which input a check
     * blamed.
     */
    private fun field(r: WhaleGoodsResult<*>) = (r as? WhaleGoodsResult.Err)?.field

    /**
     * Builds a product in shop_a whose fifth argument is the text 好吃, which the keyword search in
     * the showcase test depends on.
     */
    private fun product(id: String, category: String, status: ProductStatus = ProductStatus.LISTED, stock: Int? = 5, title: String = id) =
        Product(id, "shop_a", title, listOf("x.jpg"), listOf("好吃"), emptyList(), listOf(category), priceFen = 100, stock = stock, status = status)

    @Test
    fun resultHelpers() {
        assertTrue(whaleOk(1).isOk())
        assertFalse(whaleOk(1).isErr())
        val err = whaleErr(WhaleGoodsError.CONFLICT, "qty", "库存不足")
        assertTrue(err.isErr())
        assertEquals(WhaleGoodsError.CONFLICT, err.errorCode())
        // checkOk() yields a success that carries no error code.
        assertNull(checkOk().errorCode())
    }

    @Test
    fun fieldRules() {
        assertTrue(WhaleGoodsRules.checkId("sku_A-1", "sku").isOk())
        assertEquals("id 前缀必须是 item_", (WhaleGoodsRules.checkId("sku_1", "item") as WhaleGoodsResult.Err).message)
        // A bare prefix with nothing after it is rejected.
        assertTrue(WhaleGoodsRules.checkId("item_", "item").isErr())
        // Prices are in fen. 1 and 99,999,999 pass, while 0, 100,000,000 and null fail.
        assertTrue(WhaleGoodsRules.checkPrice(1).isOk() && WhaleGoodsRules.checkPrice(99_999_999).isOk())
        assertTrue(WhaleGoodsRules.checkPrice(0).isErr() && WhaleGoodsRules.checkPrice(100_000_000).isErr() && WhaleGoodsRules.checkPrice(null).isErr())
        assertEquals("至少需要 1 张商品图", (WhaleGoodsRules.checkImages(emptyList()) as WhaleGoodsResult.Err).message)
        // Ten blank entries report the count limit, not the blank entries.
        assertEquals("最多 9 张商品图", (WhaleGoodsRules.checkImages(List(10) { " " }) as WhaleGoodsResult.Err).message)
        assertTrue(WhaleGoodsRules.checkTitle("a".repeat(30)).isOk() && WhaleGoodsRules.checkTitle("a".repeat(31)).isErr())
        assertTrue(WhaleGoodsRules.checkStock(0).isOk() && WhaleGoodsRules.checkStock(-1).isErr())
        // A failing SKU is reported with its index: the second SKU's zero price gives
        // skus[1].priceFen.
        assertEquals("skus[1].priceFen", field(WhaleGoodsRules.checkSkus(listOf(Sku("sku_1", "红", 100, 1), Sku("sku_2", "蓝", 0, 1)))))
        // Asking for 6 units with 5 in stock is a CONFLICT, while a quantity of 0 is blamed on
        // qty.
        assertEquals(WhaleGoodsError.CONFLICT, WhaleGoodsRules.checkStockEnough(5, 6).errorCode())
        assertEquals("qty", field(WhaleGoodsRules.checkStockEnough(5, 0)))
        // The amount must equal unit price times quantity: 199 × 3 = 597 passes, and 596 fails on
        // amountFen.
        assertTrue(WhaleGoodsRules.checkAmount(199, 3, 597).isOk())
        assertEquals("amountFen", field(WhaleGoodsRules.checkAmount(199, 3, 596)))
        assertTrue(WhaleGoodsRules.checkIdempotencyKey(" ").isErr())
    }

    @Test
    fun publishRules() {
        val base = PublishProductRequest("shop_a", "苹果", listOf("a.jpg"), priceFen = 100, stock = 1)
        assertTrue(WhaleGoodsRules.checkProductPublish(base, listOf("食品生鲜")).isOk())
        assertEquals("categoryPath", field(WhaleGoodsRules.checkProductPublish(base, listOf("军火"))))
        val withSkus = base.copy(skus = listOf(Sku("sku_1", "大", 100, 1)))
        // Once skus are given, a top-level priceFen is rejected, then a top-level stock. The
        // request passes only when both are null.
        assertEquals("priceFen", field(WhaleGoodsRules.checkProductPublish(withSkus, listOf("食品生鲜"))))
        assertEquals("stock", field(WhaleGoodsRules.checkProductPublish(withSkus.copy(priceFen = null), listOf("食品生鲜"))))
        assertTrue(WhaleGoodsRules.checkProductPublish(withSkus.copy(priceFen = null, stock = null), listOf("食品生鲜")).isOk())
        // With title, images and category all bad, title is the field reported.
        assertEquals("title", field(WhaleGoodsRules.checkProductPublish(base.copy(title = "", images = emptyList()), emptyList())))
        val shop = Shop("shop_a", "我", SubjectType.PERSON, "", null, "我的小店", "食品生鲜", status = ShopStatus.SUSPENDED)
        assertTrue(WhaleGoodsRules.checkShopCanList(shop).isErr())
        assertTrue(WhaleGoodsRules.checkShopOpen(CreateShopRequest(" ", SubjectType.PERSON, "")).isErr())
    }

    @Test
    fun statusTransitions() {
        assertTrue(WhaleGoodsRules.canTransitionOrder(OrderStatus.CREATED, OrderStatus.PAID))
        // Shipped and completed orders cannot be closed, and a closed order cannot go back to
        // paid.
        assertFalse(WhaleGoodsRules.canTransitionOrder(OrderStatus.SHIPPED, OrderStatus.CLOSED))
        assertFalse(WhaleGoodsRules.canTransitionOrder(OrderStatus.COMPLETED, OrderStatus.CLOSED))
        // A listed product cannot be archived directly, while an off-shelf product may be listed
        // again.
        assertFalse(WhaleGoodsRules.canTransitionProduct(ProductStatus.LISTED, ProductStatus.ARCHIVED))
        assertTrue(WhaleGoodsRules.checkProductTransition(ProductStatus.OFF_SHELF, ProductStatus.LISTED).isOk())
        // A rejected shop may return to CREATED, but a closed one cannot become ACTIVE.
        assertTrue(WhaleGoodsRules.canTransitionShop(ShopStatus.REJECTED, ShopStatus.CREATED))
        assertFalse(WhaleGoodsRules.canTransitionShop(ShopStatus.CLOSED, ShopStatus.ACTIVE))
        assertTrue(WhaleGoodsRules.checkOrderTransition(OrderStatus.CLOSED, OrderStatus.PAID).isErr())
    }

    @Test
    fun shopOpeningRulesAndGates() {
        assertTrue(ShopOpeningRules.checkCreditCode("91350211MA2XY81234").isOk())
        assertEquals("信用代码必须是 18 位", (ShopOpeningRules.checkCreditCode("123") as WhaleGoodsResult.Err).message)
        // The right length is not enough: this code differs only in its last character and still
        // fails.
        assertTrue(ShopOpeningRules.checkCreditCode("91350211MA2XY8123I").isErr())
        assertEquals("realNameStatus", field(ShopOpeningRules.checkPersonal(ShopApply(ShopSubject.PERSONAL, "pending"))))
        assertEquals("license", field(ShopOpeningRules.checkBusiness(ShopApply(ShopSubject.BUSINESS))))
        // A licence with no images is blamed on the nested path license.images.
        assertEquals("license.images", field(ShopOpeningRules.checkApply(ShopApply(ShopSubject.BUSINESS, license = LicenseInfo("")))))
        val business = ShopApply(ShopSubject.BUSINESS, license = LicenseInfo("BAD", listOf("a.jpg"), "  鲸鱼科技有限公司  "))
        // A malformed credit code rejects the application, while the blank code below passes.
        assertTrue(ShopOpeningRules.decide(business) is ShopOpeningRules.OpeningDecision.Rejected)
        val ok = business.copy(license = business.license!!.copy(creditCode = ""))
        assertEquals(ShopOpeningRules.OpeningDecision.Passed, ShopOpeningRules.decide(ok))
        // Gate values are trimmed and read without regard to case, so " Manual " means MANUAL. The
        // license entry matches the default and the key other is ignored, so the result equals
        // gates that set only shop.
        val manual = WhaleGoodsGates.fromMap(mapOf("shop" to " Manual ", "license" to "auto", "other" to "manual"))
        assertEquals(WhaleGoodsGates(shop = ReviewGate.MANUAL), manual)
        // The same passing application waits only when the shop gate is manual.
        assertEquals(ShopOpeningRules.OpeningDecision.Waiting, ShopOpeningRules.decide(ok, manual))
        assertEquals(GateDecision.Waiting(ReviewGate.MANUAL), reviewDecision(ReviewGate.MANUAL))
        assertEquals(GateDecision.Auto, reviewDecision(ReviewGate.AUTO))
        // The display name is the licence's company name with its padding trimmed.
        assertEquals("鲸鱼科技有限公司", ShopOpeningRules.deriveDisplayName(ok))
        assertEquals("我的小店", ShopOpeningRules.deriveDisplayName(ShopApply(ShopSubject.PERSONAL, displayNameHint = " ")))
        // A blank hint falls back to 我的小店, and a 25-character hint is cut to 20.
        assertEquals("一".repeat(20), ShopOpeningRules.deriveDisplayName(ShopApply(ShopSubject.PERSONAL, displayNameHint = "一".repeat(25))))
        // An 18-character code shows its first and last four characters around four stars. The
        // 8-character code comes back unmasked.
        assertEquals("9135****1234", LicenseInfo("91350211MA2XY81234").masked)
        assertEquals("12345678", LicenseInfo("12345678").masked)
    }

    @Test
    fun contentPlanner() {
        val plan = WhaleGoodsContentPlanner.plan(WhaleGoodsContentPlanner.Input(rawName = "养生茶 礼盒🎁", imageCount = 12))
        assertEquals(listOf("零食饮料"), plan.categoryPath)
        // The title drops the emoji, while the tags keep the raw words split at the space.
        assertEquals("养生茶 礼盒", plan.title)
        // With no price hint the plan uses 1990 fen, which the description shows as ¥19.90.
        assertEquals(1990, plan.priceFen)
        // Only the first nine of the twelve images are ordered for the main image.
        assertEquals((0 until 9).toList(), plan.mainImage.order)
        assertEquals(plan.sellingPoints.first(), plan.mainImage.overlayText)
        assertEquals("【价格】¥19.90", plan.description[3])
        assertEquals(listOf("零食饮料", "养生茶", "礼盒🎁"), plan.tags)
        val hinted = WhaleGoodsContentPlanner.plan(WhaleGoodsContentPlanner.Input("无名", "宠物用品", priceHintFen = 0, hints = listOf(" 包邮 ")))
        assertEquals(listOf("宠物用品"), hinted.categoryPath)
        // A price hint of 0 is raised to 1 fen, and the hint " 包邮 " is trimmed and becomes the
        // first selling point.
        assertEquals(1, hinted.priceFen)
        assertEquals("包邮", hinted.sellingPoints.first())
        assertEquals("食品生鲜", WhaleGoodsContentPlanner.resolveCategory("不存在", "神秘物件"))
        // A title that is empty once the emoji are removed becomes the category plus 优选好物. A
        // 40-character title is cut to 30.
        assertEquals("数码配件优选好物", WhaleGoodsContentPlanner.toCompliantTitle("🎁🎁", "数码配件"))
        assertEquals("a".repeat(30), WhaleGoodsContentPlanner.toCompliantTitle("a".repeat(40), "数码配件"))
        // The file name loses its folder, extension and query, and underscores and hyphens become
        // spaces. An empty name gives 精选好物.
        assertEquals("red apple 5kg", WhaleGoodsContentPlanner.rawNameFromPath("/img/red_apple-5kg.jpg?v=2"))
        assertEquals("精选好物", WhaleGoodsContentPlanner.rawNameFromPath("/img/.jpg"))
    }

    @Test
    fun showcase() {
        val products = listOf(
            product("c1", "零食饮料"), product("c2", "零食饮料"),
            product("a1", "办公文具", title = "Gel Pen"), product("b1", "家居日用"),
            product("d1", "宠物用品", status = ProductStatus.OFF_SHELF),
        )
        // Tabs start with 推荐, then list the categories of listed products in first-seen order
        // without repeats. The off-shelf pet product adds none.
        assertEquals(listOf("推荐", "零食饮料", "办公文具", "家居日用"), WhaleGoodsShowcase.tabs(products))
        assertEquals(listOf("c1", "c2"), WhaleGoodsShowcase.filter(products, "", "零食饮料").map { it.id })
        // The query is trimmed and matched without regard to case against Gel Pen. Both 推荐 and an
        // empty tab mean every category.
        assertEquals(listOf("a1"), WhaleGoodsShowcase.filter(products, " gel ", "推荐").map { it.id })
        // All four listed products carry 好吃, so the search finds four and leaves out the off-shelf
        // one.
        assertEquals(4, WhaleGoodsShowcase.filter(products, "好吃", "").size)
        val order = Order("ord_1", "shop_a", "c1", null, "me", 2, 100, 200, OrderStatus.PAID)
        val orders = listOf(order, order.copy(qty = 5, status = OrderStatus.CLOSED), order.copy(qty = 1, status = OrderStatus.COMPLETED))
        // The closed order's 5 is left out, so 2 + 1 = 3.
        assertEquals(3, WhaleGoodsShowcase.soldCount(orders, "c1"))
        assertFalse(WhaleGoodsShowcase.shouldShowSoldCount(0))
        val soldOut = listOf(product("x", "零食饮料", stock = 0), product("y", "零食饮料", stock = null),
            product("z", "零食饮料", stock = 0, status = ProductStatus.OFF_SHELF))
        // Only the listed product with stock 0 is picked. Null stock and an already off-shelf
        // product are skipped.
        assertEquals(listOf("x"), WhaleGoodsShowcase.idsToAutoOffShelf(soldOut))
    }
}
