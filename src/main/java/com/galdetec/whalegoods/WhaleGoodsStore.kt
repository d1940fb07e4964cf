/*
 * Keeps the shops, products and orders behind the WhaleGoods API in in-memory lists guarded by one
 * lock, and rewrites the whole state to a single JSON file after each change. Each API method
 * takes the lock, finds its record by id with a linear scan, runs the WhaleGoodsRules or
 * ShopOpeningRules checks, and returns the first error without changing state. Otherwise it stores
 * a copied record at the same index, calls persist, and returns Ok. Creating an order reads and
 * decrements product or SKU stock, may move sold-out products off the shelf, and records an
 * idempotency key so a repeated request returns the same order. The constructor loads the file
 * once, and callers get the shared instance through the companion's of.
 */
package com.galdetec.whalegoods

import android.content.Context

import com.galdetec.apps.sdk.Actor
import com.galdetec.apps.sdk.ClosedBy
import com.galdetec.apps.sdk.CreateOrderRequest
import com.galdetec.apps.sdk.CreateShopRequest
import com.galdetec.apps.sdk.Order
import com.galdetec.apps.sdk.OrderStatus
import com.galdetec.apps.sdk.Page
import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.ProductStatus
import com.galdetec.apps.sdk.PublishProductRequest
import com.galdetec.apps.sdk.Shop
import com.galdetec.apps.sdk.ShopApply
import com.galdetec.apps.sdk.ShopOpeningRules
import com.galdetec.apps.sdk.ShopOpeningRules.OpeningDecision
import com.galdetec.apps.sdk.ShopPatch
import com.galdetec.apps.sdk.ShopStatus
import com.galdetec.apps.sdk.ShopSubject
import com.galdetec.apps.sdk.SubjectType
import com.galdetec.apps.sdk.WhaleGoodsApi
import com.galdetec.apps.sdk.WhaleGoodsCatalogue
import com.galdetec.apps.sdk.WhaleGoodsError
import com.galdetec.apps.sdk.WhaleGoodsGates
import com.galdetec.apps.sdk.WhaleGoodsResult
import com.galdetec.apps.sdk.WhaleGoodsRules
import com.galdetec.apps.sdk.WhaleGoodsShowcase
import com.galdetec.apps.sdk.checkOk
import com.galdetec.apps.sdk.isErr
import com.galdetec.apps.sdk.whaleErr
import com.galdetec.apps.sdk.whaleOk

import java.io.File

import kotlin.random.Random

import org.json.JSONArray
import org.json.JSONObject

/**
 * SDK参考实现：内存状态 + JSON文件持久化。
 *
 * 每次写操作后把全量状态写成单个 JSON 文件。
 * 用 synchronized 保证内存操作原子 —— 并发写入不会交错破坏状态。
 *
 * 取单例更安全：两个实例各自的内存版本会发散。
 */
class WhaleGoodsStore private constructor(private val file: File) : WhaleGoodsApi {

    /**
     * Single monitor for every read and write of the collections below; persist always runs while
     * it is held, because each caller is inside a synchronized block.
     */
    private val lock = Any()
    /**
     * Lists keep insertion order; lookups scan by id, and currentShop treats the first entry as
     * the current shop.
     */
    private val shops = mutableListOf<Shop>()
    private val products = mutableListOf<Product>()
    private val orders = mutableListOf<Order>()
    /**
     * Maps a caller-supplied key to the id of the order it created; it is saved with the orders,
     * so a resent request still finds its order after a restart.
     */
    private val idempotentOrders = mutableMapOf<String, String>() // idempotencyKey -> orderId

    /**
     * Runs during construction, so the lists start with the saved state, or empty when the file is
     * absent.
     */
    init { load() }

    // ---------------- Shop ----------------

    /**
     * 开店判定：纯规则在 [ShopOpeningRules]；本方法只管IO + 把决策落成 Shop。
     * 驳回→返回错误；待审→CREATED；通过→ACTIVE。
     */
    override suspend fun openShop(apply: ShopApply, gates: WhaleGoodsGates): WhaleGoodsResult<Shop> = synchronized(lock) {
        // Only Waiting and Passed add a shop and persist; Rejected returns the decision's check as
        // the error and leaves state unchanged.
        when (val d = ShopOpeningRules.decide(apply, gates)) {
            is OpeningDecision.Rejected -> d.check as WhaleGoodsResult.Err
            is OpeningDecision.Waiting -> {
                // 资料待审 → 留证待审（CREATED），非强拒
                val shop = buildShop(apply, ShopStatus.CREATED)
                shops.add(shop); persist(); whaleOk(shop)
            }
            OpeningDecision.Passed -> {
                val shop = buildShop(apply, ShopStatus.ACTIVE)
                shops.add(shop); persist(); whaleOk(shop)
            }
        }
    }

    /** 快速开店：有 settleAccount→ACTIVE；否则 CREATED 后续补。 */
    override suspend fun createShop(req: CreateShopRequest): WhaleGoodsResult<Shop> = synchronized(lock) {
        // heroName is passed in both name positions, as buildShop passes the derived display name
        // twice; the first catalogue category is the default.
        val shop = Shop(
            newId("shop"),
            req.heroName,
            req.subjectType,
            req.licenseNo,
            req.settleAccount,
            req.heroName,
            WhaleGoodsCatalogue.categories.first(),
            status = if (req.settleAccount != null) ShopStatus.ACTIVE else ShopStatus.CREATED,
        )
        // Example: a request with a settleAccount yields ACTIVE, and one without yields CREATED,
        // which updateShop can later activate.
        shops.add(shop); persist(); whaleOk(shop)
    }

    override suspend fun getShop(shopId: String): WhaleGoodsResult<Shop> = synchronized(lock) {
        // Returns the first shop with a matching id, or NOT_FOUND.
        shops.firstOrNull { it.id == shopId }?.let { whaleOk(it) }
            ?: whaleErr(WhaleGoodsError.NOT_FOUND, "shopId", "店铺不存在")
    }

    override suspend fun updateShop(shopId: String, patch: ShopPatch): WhaleGoodsResult<Shop> = synchronized(lock) {
        val idx = shops.indexOfFirst { it.id == shopId }
        // A return inside the inline synchronized block exits updateShop; the monitor is released
        // on the way out.
        if (idx < 0) return whaleErr(WhaleGoodsError.NOT_FOUND, "shopId", "店铺不存在")
        // Status rule example: a CREATED shop with no account that receives one becomes ACTIVE. A
        // CREATED shop that already had an account stays CREATED, and any other status is kept.
        val old = shops[idx]
        // CREATED 店铺补上所缺的结算账户即激活；资质字段不接受 patch。
        val updated = old.copy(
            settleAccount = patch.settleAccount ?: old.settleAccount,
            displayName = patch.displayName ?: old.displayName,
            category = patch.category ?: old.category,
            intro = patch.intro ?: old.intro,
            status = if (old.status == ShopStatus.CREATED && old.settleAccount == null && patch.settleAccount != null)
                ShopStatus.ACTIVE else old.status,
        )
        // Replacing at the same index keeps list order, so currentShop still returns the same
        // shop.
        shops[idx] = updated
        persist(); whaleOk(updated)
    }

    /** 当前店铺（取第一个），刷新重建用。 */
    fun currentShop(): Shop? = synchronized(lock) { shops.firstOrNull() }

    // ---------------- Product ----------------

    override suspend fun publishProduct(req: PublishProductRequest): WhaleGoodsResult<Product> = synchronized(lock) {
        // The product is tied to an existing shop by id; an unknown shopId stops publishing before
        // any rule runs.
        val shop = shops.firstOrNull { it.id == req.shopId }
            ?: return whaleErr(WhaleGoodsError.NOT_FOUND, "shopId", "店铺不存在，先开店")

        // 1) 状态闸：店铺状态不允许时不能上架
        val canList = WhaleGoodsRules.checkShopCanList(shop)
        // Checks run in order: shop status, then fields, so a shop that cannot list never reaches
        // field validation.
        if (canList.isErr()) return canList as WhaleGoodsResult.Err

        // 2) 类目回填
        // The shop's category is filled in before validation, so checkProductPublish and the tag default
        // below always see a non-empty path.
        val categoryPath = req.categoryPath.ifEmpty { listOf(shop.category) }

        // 3) 商品字段校验
        val publishCheck = WhaleGoodsRules.checkProductPublish(req, categoryPath)
        // Field validation receives the filled-in category path, not the raw request value.
        if (publishCheck.isErr()) return publishCheck as WhaleGoodsResult.Err

        // createdAt and updatedAt share one timestamp; the listing methods sort on createdAt.
        val now = System.currentTimeMillis()
        // Every new product starts LISTED. Example: no tags with categoryPath [X] gives tags [X].
        val product = Product(
            id = newId("item"),
            shopId = shop.id,
            title = req.title,
            images = req.images,
            sellingPoints = req.sellingPoints.ifEmpty { listOf("${shop.displayName} 精选好物") },
            tags = req.tags.ifEmpty { listOf(categoryPath.first()) },
            categoryPath = categoryPath,
            priceFen = req.priceFen,
            stock = req.stock,
            skus = req.skus,
            guideScript = req.guideScript,
            status = ProductStatus.LISTED,
            createdAt = now,
            updatedAt = now,
        )
        // The product is added before persist, so the written file already contains it.
        products.add(product); persist()
        whaleOk(product)
    }

    /**
     * A null shopId means all shops. The cursor is ignored, and the Page always carries a null
     * next cursor.
     */
    override suspend fun listProducts(shopId: String?, cursor: String?): WhaleGoodsResult<Page<Product>> = synchronized(lock) {
        val page = products
            .filter { shopId == null || it.shopId == shopId }
            .filter { it.status == ProductStatus.LISTED }   // 消费侧只看在架
            .sortedByDescending { it.createdAt }
        whaleOk(Page(page, null))                          // 不分页
    }

    /**
     * Returns the product with any status, unlike listProducts.
     */
    override suspend fun getProduct(itemId: String): WhaleGoodsResult<Product> = synchronized(lock) {
        products.firstOrNull { it.id == itemId }?.let { whaleOk(it) }
            ?: whaleErr(WhaleGoodsError.NOT_FOUND, "itemId", "商品不存在")
    }

    /**
     * checkProductTransition decides which status moves are allowed; archiveProduct reuses this
     * path.
     */
    override suspend fun setProductStatus(itemId: String, to: ProductStatus): WhaleGoodsResult<Product> = synchronized(lock) {
        val idx = products.indexOfFirst { it.id == itemId }
        if (idx < 0) return whaleErr(WhaleGoodsError.NOT_FOUND, "itemId", "商品不存在")
        val old = products[idx]
        val transition = WhaleGoodsRules.checkProductTransition(old.status, to)
        if (transition.isErr()) return transition as WhaleGoodsResult.Err
        // Only status and updatedAt change; all other fields are copied.
        val updated = old.copy(status = to, updatedAt = System.currentTimeMillis())
        products[idx] = updated
        persist(); whaleOk(updated)
    }

    /**
     * Not synchronized itself; locking happens inside setProductStatus, and an Ok result is
     * replaced by checkOk().
     */
    override suspend fun archiveProduct(itemId: String): WhaleGoodsResult<Unit> =
        when (val r = setProductStatus(itemId, ProductStatus.ARCHIVED)) {
            is WhaleGoodsResult.Ok -> checkOk()
            is WhaleGoodsResult.Err -> r
        }

    /** 商户商品管理用：店内所有商品（含下架/归档），按创建时间倒序。 */
    fun merchantProducts(shopId: String): List<Product> = synchronized(lock) {
        // Unlike listProducts, no status filter is applied.
        products.filter { it.shopId == shopId }.sortedByDescending { it.createdAt }
    }

    // ---------------- Order ----------------

    override suspend fun createOrder(req: CreateOrderRequest, idempotencyKey: String): WhaleGoodsResult<Order> =
        synchronized(lock) {
            // 网络重发保护：同一 idempotencyKey 直接返回已创建订单，绝不再下扣一次库存/金额。
            val keyCheck = WhaleGoodsRules.checkIdempotencyKey(idempotencyKey)
            // The key format is checked before lookup, so an invalid key is never stored or
            // matched.
            if (keyCheck.isErr()) return keyCheck as WhaleGoodsResult.Err
            // If the key points to an order id no longer in orders, execution falls through and
            // creates a new order, and the map entry is overwritten later.
            idempotentOrders[idempotencyKey]?.let { prevId ->
                orders.firstOrNull { it.id == prevId }?.let { return whaleOk(it) }
            }

            // Only LISTED products can be ordered; other statuses return CONFLICT.
            val pIdx = products.indexOfFirst { it.id == req.itemId }
            if (pIdx < 0) return whaleErr(WhaleGoodsError.NOT_FOUND, "itemId", "商品不存在")
            val product = products[pIdx]
            if (product.status != ProductStatus.LISTED) {
                return whaleErr(WhaleGoodsError.CONFLICT, "itemId", "商品已下架，不能下单")
            }

            // 用 Product 自带的生效价/库存入参（有规格用所选规格的）
            val sku = if (!product.hasSkus) null else product.skus.firstOrNull { it.id == req.skuId }
                ?: return whaleErr(WhaleGoodsError.NOT_FOUND, "skuId", "规格不存在")
            // The chosen SKU's price wins, with effectivePriceFen as the fallback. For SKU
            // products, an unmatched skuId has already returned NOT_FOUND.
            val unitPrice = sku?.priceFen ?: product.effectivePriceFen
                ?: return whaleErr(WhaleGoodsError.INVALID_FIELD, "priceFen", "商品没有价格")
            // Example: qty 3 at 1299 fen gives 3897 fen; checkAmount receives unit price, qty and
            // product.
            val amount = req.qty * unitPrice
            // Stock checked is the SKU's stock when a SKU was chosen, otherwise the product's
            // effectiveStock.
            val stockCheck = WhaleGoodsRules.checkStockEnough(sku?.stock ?: product.effectiveStock, req.qty)
            if (stockCheck.isErr()) return stockCheck as WhaleGoodsResult.Err
            val amountCheck = WhaleGoodsRules.checkAmount(unitPrice, req.qty, amount)
            if (amountCheck.isErr()) return amountCheck as WhaleGoodsResult.Err

            // 扣库存（有规格时扣对应规格的库存）
            val updatedProduct = if (product.hasSkus) {
                // Only the ordered SKU is decremented, e.g. stock 5 with qty 2 becomes 3.
                val newSkus = product.skus.map {
                    if (it.id == req.skuId) it.copy(stock = it.stock - req.qty) else it
                }
                product.copy(skus = newSkus, updatedAt = System.currentTimeMillis())
            } else {
                // A null product stock counts as 0 before the quantity is subtracted.
                product.copy(stock = (product.stock ?: 0) - req.qty, updatedAt = System.currentTimeMillis())
            }
            // The decremented product must be stored before the sold-out scan, because that scan
            // reads the list.
            products[pIdx] = updatedProduct

            // 售罄 → 自动下架
            for (id in WhaleGoodsShowcase.idsToAutoOffShelf(products)) {
                // Indexes are looked up again by id; ids not found are skipped.
                val i = products.indexOfFirst { it.id == id }
                if (i >= 0) products[i] = products[i].copy(status = ProductStatus.OFF_SHELF,
                    updatedAt = System.currentTimeMillis())
            }

            val now = System.currentTimeMillis()
            // Unit price and amount are copied into the order, so later product edits do not
            // change it.
            val order = Order(
                id = newId("ord"),
                shopId = product.shopId,
                itemId = product.id,
                skuId = req.skuId,
                buyerId = "local_user",                     // 本机唯一身份
                qty = req.qty,
                unitPriceFen = unitPrice,
                amountFen = amount,
                status = OrderStatus.PAID,                  // 简化：下单即已收款
                createdAt = now,
                paidAt = now,
            )
            // The order and its key entry are both stored before one persist, so the file holds
            // them together.
            orders.add(order)
            idempotentOrders[idempotencyKey] = order.id
            persist()
            whaleOk(order)
        }

    /**
     * Filters by shop and an optional status, newest first, in one unpaged result.
     */
    override suspend fun listOrders(shopId: String, status: OrderStatus?): WhaleGoodsResult<Page<Order>> = synchronized(lock) {
        val page = orders
            .filter { it.shopId == shopId }
            .filter { status == null || it.status == status }
            .sortedByDescending { it.createdAt }
        whaleOk(Page(page, null))
    }

    override suspend fun updateOrderStatus(orderId: String, to: OrderStatus, by: Actor): WhaleGoodsResult<Order> =
        synchronized(lock) {
            val idx = orders.indexOfFirst { it.id == orderId }
            if (idx < 0) return whaleErr(WhaleGoodsError.NOT_FOUND, "orderId", "订单不存在")
            val old = orders[idx]
            // checkOrderTransition decides which moves are allowed; a rejected move leaves the
            // order untouched.
            val transition = WhaleGoodsRules.checkOrderTransition(old.status, to)
            if (transition.isErr()) return transition as WhaleGoodsResult.Err
            val now = System.currentTimeMillis()
            // Only the timestamp for the target status is set; earlier timestamps are kept.
            val updated = old.copy(
                status = to,
                shippedAt = if (to == OrderStatus.SHIPPED) now else old.shippedAt,
                completedAt = if (to == OrderStatus.COMPLETED) now else old.completedAt,
                closedAt = if (to == OrderStatus.CLOSED) now else old.closedAt,
                closedBy = if (to == OrderStatus.CLOSED) when (by) { // 落定主体：谁把单关掉的
                    // Actor maps one-to-one onto ClosedBy, and is recorded only when closing.
                    Actor.BUYER -> ClosedBy.BUYER; Actor.SELLER -> ClosedBy.SELLER; Actor.SYSTEM -> ClosedBy.SYSTEM
                } else old.closedBy,
            )
            // Stored at the same index, then written out.
            orders[idx] = updated
            persist(); whaleOk(updated)
        }

    /** 消费者视角“我的订单”：本机所有订单（买家跨店看）。 */
    fun buyerOrders(): List<Order> = synchronized(lock) { orders.sortedByDescending { it.createdAt } }

    // ---------------- internal ----------------

    /** ACTIVE 与 CREATED 只差 status，其余入参/派生一致 → 单源，开店不重复造 Shop 装配 */
    private fun buildShop(apply: ShopApply, status: ShopStatus): Shop {
        // PERSONAL maps to PERSON and any other subject to COMPANY. Without a license, the
        // realName status string stands in the license slot.
        return Shop(
            newId("shop"),
            ShopOpeningRules.deriveDisplayName(apply),
            if (apply.subject == ShopSubject.PERSONAL) SubjectType.PERSON else SubjectType.COMPANY,
            apply.license?.creditCode
                ?: "realname:${apply.realNameStatus}",   // 无证照时记录实名状态
            apply.settleAccount,
            ShopOpeningRules.deriveDisplayName(apply),
            WhaleGoodsCatalogue.categories.first(),
            status = status,
        )
    }

    /**
     * Example result: "shop_" followed by 10 random characters from the 36-character set, such as
     * shop_k3x9a0bq7z.
     */
    private fun newId(prefix: String): String =
        prefix + "_" + (1..10).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")

    /**
     * Serializes all four collections into one object; any exception is caught here, so the
     * calling method returns its result either way.
     */
    private fun persist() {
        runCatching {
            val root = JSONObject().apply {
                put("shops", JSONArray(shops.map { it.toJson() }))
                put("products", JSONArray(products.map { it.toJson() }))
                put("orders", JSONArray(orders.map { it.toJson() }))
                put("idempotent", JSONObject().apply {
                    for ((key, orderId) in idempotentOrders) put(key, orderId)
                })
            }
            // Creates the parent directory if needed before the first write.
            file.parentFile?.mkdirs()
            // 整体重写：先写临时文件再改名替换，崩溃时旧文件仍完整
            val tmp = File(file.path + ".tmp")
            tmp.writeText(root.toString())
            tmp.renameTo(file)
        }
    }

    private fun load() {
        // With no file, the store starts empty.
        if (!file.isFile) return
        // A parse failure is caught, and records read before the failure stay in the lists.
        runCatching {
            val o = JSONObject(file.readText())
            o.optJSONArray("shops")?.let { a -> for (i in 0 until a.length()) shops.add(a.getJSONObject(i).toShop()) }
            o.optJSONArray("products")?.let { a -> for (i in 0 until a.length()) products.add(a.getJSONObject(i).toProduct()) }
            o.optJSONArray("orders")?.let { a -> for (i in 0 until a.length()) orders.add(a.getJSONObject(i).toOrder()) }
            // Restores idempotency keys so resent orders still match after a restart.
            o.optJSONObject("idempotent")?.let { io -> for (k in io.keys()) idempotentOrders[k] = io.optString(k) }
        }
    }

    companion object {
        /**
         * Volatile, so the unsynchronized first read in of sees a fully published instance.
         */
        @Volatile private var instance: WhaleGoodsStore? = null
        /** 单例取实例，数据落在应用 filesDir/whale_goods.json。 */
        fun of(context: Context): WhaleGoodsStore =
            instance ?: synchronized(this) {
                // Checked again under the lock, so two threads racing here build only one store.
                // The path comes from the application context's filesDir.
                instance ?: WhaleGoodsStore(File(context.applicationContext.filesDir, "whale_goods.json"))
                    .also { instance = it }
            }
    }
}
