/*
 * Tests WhaleGoodsStore directly through WhaleGoodsApi, with no UI. It covers shop opening and
 * activation, product status moves, SKU orders, and order idempotency and status flow. newStore
 * resets the app's singletons before asking WhaleGoodsStore.of for a store, so a second call acts
 * as a restart that must read back what the first store saved. Suspending calls run inside
 * runBlocking.
 */
package com.galdetec.whalegoods

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galdetec.apps.sdk.Actor
import com.galdetec.apps.sdk.ClosedBy
import com.galdetec.apps.sdk.CreateOrderRequest
import com.galdetec.apps.sdk.CreateShopRequest
import com.galdetec.apps.sdk.LicenseInfo
import com.galdetec.apps.sdk.OrderStatus
import com.galdetec.apps.sdk.ProductStatus
import com.galdetec.apps.sdk.PublishProductRequest
import com.galdetec.apps.sdk.ReviewGate
import com.galdetec.apps.sdk.SettleAccount
import com.galdetec.apps.sdk.ShopApply
import com.galdetec.apps.sdk.ShopPatch
import com.galdetec.apps.sdk.ShopStatus
import com.galdetec.apps.sdk.ShopSubject
import com.galdetec.apps.sdk.Sku
import com.galdetec.apps.sdk.WhaleGoodsApi
import com.galdetec.apps.sdk.WhaleGoodsError
import com.galdetec.apps.sdk.WhaleGoodsGates
import com.galdetec.apps.sdk.WhaleGoodsResult
import com.galdetec.apps.sdk.errorCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.gartenor.app.resetAppSingletons

@RunWith(RobolectricTestRunner::class)
class WhaleGoodsStoreTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The restart check at the end relies on this reset coming before WhaleGoodsStore.of.
     */
    private fun newStore(): WhaleGoodsApi {
        resetAppSingletons()
        return WhaleGoodsStore.of(context)
    }

    /**
     * Unwraps a success. An Err makes the cast throw, which fails the test.
     */
    private fun <T> WhaleGoodsResult<T>.ok(): T = (this as WhaleGoodsResult.Ok).value

    /**
     * Builds a request at 3990 fen in 食品生鲜 with a default stock of 3.
     */
    private fun publish(shopId: String, title: String = "红富士苹果 5斤", stock: Int = 3) =
        PublishProductRequest(shopId, title, listOf("/img/apple.jpg"), priceFen = 3990, stock = stock, categoryPath = listOf("食品生鲜"))

    @Test
    fun shopsOpenCreateAndUpdate() = runBlocking<Unit> {
        val store = newStore()
        val business = ShopApply(ShopSubject.BUSINESS, license = LicenseInfo("", listOf("a.jpg"), "鲸鱼贸易有限公司"))
        // A business licence with a blank credit code opens ACTIVE under the default gates, named
        // after the company.
        val open = store.openShop(business).ok()
        assertEquals(ShopStatus.ACTIVE to "鲸鱼贸易有限公司", open.status to open.displayName)
        // With the shop gate manual the shop stays CREATED, and an intro edit does not change
        // that.
        val waiting = store.openShop(business, WhaleGoodsGates(shop = ReviewGate.MANUAL)).ok()
        assertEquals(ShopStatus.CREATED, waiting.status)
        assertEquals(ShopStatus.CREATED, store.updateShop(waiting.id, ShopPatch(intro = "新简介")).ok().status)
        assertEquals(WhaleGoodsError.INVALID_FIELD, store.openShop(ShopApply(ShopSubject.PERSONAL, "none")).errorCode())
        // createShop also starts at CREATED. An intro edit leaves it there, but adding a settle
        // account makes it ACTIVE without changing the display name.
        val quick = store.createShop(CreateShopRequest("小店", com.galdetec.apps.sdk.SubjectType.PERSON, "")).ok()
        assertEquals(ShopStatus.CREATED, quick.status)
        assertEquals(ShopStatus.CREATED, store.updateShop(quick.id, ShopPatch(intro = "新简介")).ok().status)
        val updated = store.updateShop(quick.id, ShopPatch(settleAccount = SettleAccount("张三", "招商银行", "6225"))).ok()
        assertEquals(ShopStatus.ACTIVE to "招商银行", updated.status to updated.settleAccount?.bank)
        assertEquals("小店", store.getShop(quick.id).ok().displayName)
        assertEquals(WhaleGoodsError.NOT_FOUND, store.getShop("shop_missing").errorCode())
    }

    @Test
    fun productsPublishStatusArchiveAndList() = runBlocking<Unit> {
        val store = newStore()
        val shop = store.openShop(ShopApply(ShopSubject.PERSONAL, "verified")).ok()
        val waiting = store.openShop(ShopApply(ShopSubject.PERSONAL, "verified"), WhaleGoodsGates(shop = ReviewGate.MANUAL)).ok()
        // Publishing into a shop that is still CREATED is an illegal transition, and a blank title
        // is an invalid field.
        assertEquals(WhaleGoodsError.ILLEGAL_TRANSITION, store.publishProduct(publish(waiting.id)).errorCode())
        assertEquals(WhaleGoodsError.INVALID_FIELD, store.publishProduct(publish(shop.id, title = " ")).errorCode())
        val product = store.publishProduct(publish(shop.id)).ok()
        // Publishing lists the product at once.
        assertEquals(ProductStatus.LISTED, product.status)
        assertEquals(product, store.getProduct(product.id).ok())
        assertEquals(ProductStatus.OFF_SHELF, store.setProductStatus(product.id, ProductStatus.OFF_SHELF).ok().status)
        // An off-shelf product drops out of its shop's list and cannot go back to DRAFT.
        assertEquals(emptyList<Any>(), store.listProducts(shop.id).ok().items)
        assertEquals(WhaleGoodsError.ILLEGAL_TRANSITION, store.setProductStatus(product.id, ProductStatus.DRAFT).errorCode())
        store.setProductStatus(product.id, ProductStatus.LISTED).ok()
        // Once relisted, the product appears when listing across shops with a null shop id.
        assertEquals(listOf(product.id), store.listProducts(null).ok().items.map { it.id })
        // From LISTED, archiving is refused; it succeeds only after OFF_SHELF.
        assertEquals(WhaleGoodsError.ILLEGAL_TRANSITION, store.archiveProduct(product.id).errorCode())
        store.setProductStatus(product.id, ProductStatus.OFF_SHELF).ok()
        store.archiveProduct(product.id).ok()
        assertEquals(ProductStatus.ARCHIVED, store.getProduct(product.id).ok().status)
    }

    @Test
    fun anOrderOnASkuProductUsesThatSkusPriceAndStock() = runBlocking<Unit> {
        val store = newStore()
        val shop = store.openShop(ShopApply(ShopSubject.PERSONAL, "verified")).ok()
        val skus = listOf(Sku("sku_small", "小份", 1990, 1), Sku("sku_large", "大份", 2990, 5))
        // Top-level price and stock are null, so the SKUs carry them.
        val product = store.publishProduct(publish(shop.id).copy(priceFen = null, stock = null, skus = skus)).ok()
        // Ordering two of the small SKU's single unit conflicts, and an unknown SKU id is
        // NOT_FOUND.
        assertEquals(WhaleGoodsError.CONFLICT, store.createOrder(CreateOrderRequest(shop.id, product.id, "sku_small", 2), "k1").errorCode())
        assertEquals(WhaleGoodsError.NOT_FOUND, store.createOrder(CreateOrderRequest(shop.id, product.id, "sku_none", 1), "k2").errorCode())
        // The large SKU at 2990 fen × 2 gives 5980. Its stock goes from 5 to 3, while the small
        // SKU keeps 1 because its order failed.
        assertEquals(5980, store.createOrder(CreateOrderRequest(shop.id, product.id, "sku_large", 2), "k3").ok().amountFen)
        assertEquals(listOf(1, 3), store.getProduct(product.id).ok().skus.map { it.stock })
    }

    @Test
    fun ordersAreIdempotentFollowTheirStatusFlowAndSurviveARestart() = runBlocking<Unit> {
        val store = newStore()
        val shop = store.openShop(ShopApply(ShopSubject.PERSONAL, "verified")).ok()
        val product = store.publishProduct(publish(shop.id, stock = 2)).ok()
        // Repeating key-1 returns the same order and takes stock only once, so 2 becomes 1.
        val first = store.createOrder(CreateOrderRequest(shop.id, product.id, qty = 1), "key-1").ok()
        assertEquals(first, store.createOrder(CreateOrderRequest(shop.id, product.id, qty = 1), "key-1").ok())
        assertEquals(1, store.getProduct(product.id).ok().stock)
        assertEquals(OrderStatus.PAID to 3990, first.status to first.amountFen)
        // Two units against the one left conflicts, and a blank key is an invalid field.
        assertEquals(WhaleGoodsError.CONFLICT, store.createOrder(CreateOrderRequest(shop.id, product.id, qty = 2), "key-2").errorCode())
        assertEquals(WhaleGoodsError.INVALID_FIELD, store.createOrder(CreateOrderRequest(shop.id, product.id, qty = 1), " ").errorCode())
        // A new key makes a new order. Stock reaches 0 and the product goes OFF_SHELF.
        val second = store.createOrder(CreateOrderRequest(shop.id, product.id, qty = 1), "key-3").ok()
        assertNotEquals(first.id, second.id)
        assertEquals(ProductStatus.OFF_SHELF, store.getProduct(product.id).ok().status)

        // The seller ships. The buyer then cannot close the shipped order but can complete it.
        assertEquals(OrderStatus.SHIPPED, store.updateOrderStatus(first.id, OrderStatus.SHIPPED, Actor.SELLER).ok().status)
        assertEquals(WhaleGoodsError.ILLEGAL_TRANSITION, store.updateOrderStatus(first.id, OrderStatus.CLOSED, Actor.BUYER).errorCode())
        store.updateOrderStatus(first.id, OrderStatus.COMPLETED, Actor.BUYER).ok()
        // The unshipped second order can be closed by the buyer, and closedBy records that.
        assertEquals(ClosedBy.BUYER, store.updateOrderStatus(second.id, OrderStatus.CLOSED, Actor.BUYER).ok().closedBy)
        assertEquals(listOf(first.id), store.listOrders(shop.id, OrderStatus.COMPLETED).ok().items.map { it.id })

        // A new store after the reset must hold the same shop, product and orders, and must still
        // map key-1 to the first order.
        val reopened = newStore()
        assertEquals(shop, reopened.getShop(shop.id).ok())
        assertEquals(store.getProduct(product.id).ok(), reopened.getProduct(product.id).ok())
        assertEquals(store.listOrders(shop.id).ok(), reopened.listOrders(shop.id).ok())
        assertEquals(first.id, reopened.createOrder(CreateOrderRequest(shop.id, product.id, qty = 1), "key-1").ok().id)
    }
}
