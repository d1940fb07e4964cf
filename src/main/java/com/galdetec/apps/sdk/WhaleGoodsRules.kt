/*
 * Declarative validation gates for a shop, product and order flow. Each check takes explicit
 * inputs and returns a WhaleGoodsResult<Unit>: either checkOk() or a failure built through the
 * private err wrapper, carrying an error code, a field path and a message. Composite gates such as
 * checkProductPublish and checkSkus call the single-field checks in a fixed order and return the
 * first failure, so one call reports at most one error. Status changes are decided by three
 * read-only maps from a status to its allowed targets, which the canTransition predicates read.
 * The object holds no mutable state, so calls can come in any order.
 */
package com.galdetec.apps.sdk

/**
 * 电商 · 声明式业务规则。
 *
 * 纯度量与门禁：所有函数接受显式入参，不读系统时钟、不调网络。
 *
 * 约束：
 *  - 价格字段名一律 `priceFen`（整数分，>=1，<=99999999），禁止浮点金额。
 *  - 失败全部走 [whaleErr] 入口，带结构化 field。
 */
object WhaleGoodsRules {

    // —— 商品约束 ——
    const val TITLE_MAX_CHARS = 30
    /**
     * Both image bounds are inclusive: 1 and 9 images pass, while 0 and 10 fail.
     */
    const val IMAGES_MIN = 1
    const val IMAGES_MAX = 9
    const val PRICE_MIN_FEN = 1
    /**
     * The price bounds are inclusive. 1 and 99,999,999 fen both pass checkPrice.
     */
    const val PRICE_MAX_FEN = 99_999_999

    /** 统一的 id 形态：<prefix>_<字母数字下划线横线> */
    private val ID_RE = Regex("^(shop|item|ord|sku)_[A-Za-z0-9_-]{1,40}$")

    /** 订单流转：每个状态可以转到哪些目标状态 */
    private val orderTransitions: Map<OrderStatus, Set<OrderStatus>> = mapOf(
        OrderStatus.CREATED to setOf(OrderStatus.PAID, OrderStatus.CLOSED),
        OrderStatus.PAID to setOf(OrderStatus.SHIPPED, OrderStatus.CLOSED),
        OrderStatus.SHIPPED to setOf(OrderStatus.COMPLETED),
        OrderStatus.COMPLETED to emptySet(),
        OrderStatus.CLOSED to emptySet(),
    )

    /**
     * A product can go back and forth between LISTED and OFF_SHELF, but ARCHIVED is terminal.
     */
    private val productTransitions: Map<ProductStatus, Set<ProductStatus>> = mapOf(
        ProductStatus.DRAFT to setOf(ProductStatus.LISTED, ProductStatus.ARCHIVED),
        ProductStatus.LISTED to setOf(ProductStatus.OFF_SHELF),
        ProductStatus.OFF_SHELF to setOf(ProductStatus.LISTED, ProductStatus.ARCHIVED),
        ProductStatus.ARCHIVED to emptySet(),
    )

    /**
     * REJECTED can only go back to CREATED. CLOSED has no targets, so every transition out of it
     * is refused.
     */
    private val shopTransitions: Map<ShopStatus, Set<ShopStatus>> = mapOf(
        ShopStatus.CREATED to setOf(ShopStatus.ACTIVE, ShopStatus.REJECTED),
        ShopStatus.REJECTED to setOf(ShopStatus.CREATED), // 可重新申请（回到 CREATED）
        ShopStatus.ACTIVE to setOf(ShopStatus.SUSPENDED, ShopStatus.CLOSED),
        ShopStatus.SUSPENDED to setOf(ShopStatus.ACTIVE, ShopStatus.CLOSED),
        ShopStatus.CLOSED to emptySet(),
    )

    // ————— id 形态 —————

    /** 校验 id 形态：非空 / 前缀 / 字符集 */
    fun checkId(value: String, prefix: String, field: String = "id"): WhaleGoodsResult<Unit> {
        if (value.isBlank()) return err(WhaleGoodsError.INVALID_FIELD, field, "id 不能为空")
        // This check runs before the regex so that a wrong prefix gets its own message. The regex
        // still limits prefixes to shop, item, ord or sku, so an out-of-list prefix fails at the
        // next step even when this check passes.
        if (!value.startsWith("${prefix}_")) {
            return err(WhaleGoodsError.INVALID_FIELD, field, "id 前缀必须是 ${prefix}_")
        }
        // The part after the underscore must be 1 to 40 characters. "sku_" alone passes the prefix
        // test but fails here.
        if (!ID_RE.matches(value)) {
            return err(WhaleGoodsError.INVALID_FIELD, field, "id 格式非法（仅字母数字下划线与短横线，长度 1~40）")
        }
        return checkOk()
    }

    // ————— 店铺 —————

    /** 开店：主体名必填 */
    fun checkShopOpen(req: CreateShopRequest): WhaleGoodsResult<Unit> {
        if (req.heroName.isBlank()) return err(WhaleGoodsError.INVALID_FIELD, "heroName", "缺少主体名称")
        return checkOk()
    }

    /** 上架商品前：店铺必须 ACTIVE */
    fun checkShopCanList(shop: Shop): WhaleGoodsResult<Unit> =
        if (shop.status == ShopStatus.ACTIVE) checkOk()
        else err(WhaleGoodsError.ILLEGAL_TRANSITION, "status", "店铺当前 ${shop.status}，不能上架商品")

    // ————— 价格：区间 + 整数分 —————

    fun checkPrice(priceFen: Int?, field: String = "priceFen"): WhaleGoodsResult<Unit> = when {
        // A null price is reported as missing, before any range check is made.
        priceFen == null -> err(WhaleGoodsError.INVALID_FIELD, field, "缺少价格")
        priceFen < PRICE_MIN_FEN -> err(WhaleGoodsError.INVALID_FIELD, field, "价格必须 ≥ 1 分")
        priceFen > PRICE_MAX_FEN -> err(WhaleGoodsError.INVALID_FIELD, field, "价格超过上限 99999999 分")
        else -> checkOk()
    }

    // ————— 图：≥1 ≤9 —————

    fun checkImages(images: List<String>): WhaleGoodsResult<Unit> = when {
        // The count is checked before the contents. An empty list fails here, and a 10-item list
        // fails on size even if it contains blank entries.
        images.size < IMAGES_MIN -> err(WhaleGoodsError.INVALID_FIELD, "images", "至少需要 1 张商品图")
        images.size > IMAGES_MAX -> err(WhaleGoodsError.INVALID_FIELD, "images", "最多 9 张商品图")
        images.any { it.isBlank() } -> err(WhaleGoodsError.INVALID_FIELD, "images", "图片地址不能为空")
        else -> checkOk()
    }

    // ————— 标题：1~30 字 —————

    fun checkTitle(title: String): WhaleGoodsResult<Unit> = when {
        // A whitespace-only title counts as empty. Length counts UTF-16 chars, so 30 Chinese
        // characters pass and 31 fail.
        title.isBlank() -> err(WhaleGoodsError.INVALID_FIELD, "title", "标题不能为空")
        title.length > TITLE_MAX_CHARS ->
            err(WhaleGoodsError.INVALID_FIELD, "title", "标题不能超过 $TITLE_MAX_CHARS 字（当前 ${title.length} 字）")
        else -> checkOk()
    }

    // ————— 库存门禁 —————

    fun checkStock(stock: Int?, field: String = "stock"): WhaleGoodsResult<Unit> = when {
        stock == null -> err(WhaleGoodsError.INVALID_FIELD, field, "缺少库存")
        // Zero stock is accepted; only negative values and null are rejected.
        stock < 0 -> err(WhaleGoodsError.INVALID_FIELD, field, "库存不能为负")
        else -> checkOk()
    }

    fun checkSkus(skus: List<Sku>): WhaleGoodsResult<Unit> {
        if (skus.isEmpty()) return err(WhaleGoodsError.INVALID_FIELD, "skus", "规格列表为空")
        // Each SKU is checked in the order id, spec, price, stock. The first failure returns at
        // once with an indexed field path such as "skus[2].priceFen".
        skus.forEachIndexed { i, sku ->
            checkId(sku.id, "sku", "skus[$i].id").let { if (it.isErr()) return it }
            if (sku.spec.isBlank()) {
                return err(WhaleGoodsError.INVALID_FIELD, "skus[$i].spec", "规格名不能为空")
            }
            checkPrice(sku.priceFen, "skus[$i].priceFen").let { if (it.isErr()) return it }
            checkStock(sku.stock, "skus[$i].stock").let { if (it.isErr()) return it }
        }
        return checkOk()
    }

    /**
     * 上架商品门禁：标题 + 图 + 类目 + 规格/无规格，共用一处。
     * [categoryPath] 由调用方传入。
     */
    fun checkProductPublish(req: PublishProductRequest, categoryPath: List<String>): WhaleGoodsResult<Unit> {
        // The common checks run first, in the order title, images, category. So a bad title is
        // reported even if the pricing fields are also wrong.
        checkTitle(req.title).let { if (it.isErr()) return it }
        checkImages(req.images).let { if (it.isErr()) return it }
        checkCategory(categoryPath).let { if (it.isErr()) return it }

        // A non-empty SKU list selects SKU-level pricing. An empty list falls through to the
        // product-level priceFen and stock checks in the else branch.
        if (req.skus.isNotEmpty()) {
            checkSkus(req.skus).let { if (it.isErr()) return it }
            // 商品级与 sku 级不能同一套价格（防双写）：有规格时 priceFen/stock 字段必须为空
            if (req.priceFen != null) {
                return err(
                    WhaleGoodsError.INVALID_FIELD, "priceFen",
                    "有规格时价格写在 sku 里，商品层不允许再写（防双写）",
                )
            }
            if (req.stock != null) {
                return err(
                    WhaleGoodsError.INVALID_FIELD, "stock",
                    "有规格时库存写在 sku 里，商品层不允许再写（防双写）",
                )
            }
        } else {
            // Without SKUs, the product-level price and stock are required, because checkPrice and
            // checkStock reject null.
            checkPrice(req.priceFen).let { if (it.isErr()) return it }
            checkStock(req.stock).let { if (it.isErr()) return it }
        }
        return checkOk()
    }

    /** 类目：路径首级必须在类目白名单内 */
    fun checkCategory(categoryPath: List<String>): WhaleGoodsResult<Unit> {
        if (categoryPath.isEmpty()) return err(WhaleGoodsError.INVALID_FIELD, "categoryPath", "缺少类目")
        // Only the first path element is looked up. Deeper levels such as the second and third are
        // not checked here.
        if (!WhaleGoodsCatalogue.isKnown(categoryPath.first())) {
            return err(
                WhaleGoodsError.INVALID_FIELD, "categoryPath",
                "类目「${categoryPath.first()}」不在白名单内",
            )
        }
        return checkOk()
    }

    /**
     * 订单出单前库存门禁：
     * available >= qty 才能出单；否则 CONFLICT。
     */
    fun checkStockEnough(available: Int, qty: Int): WhaleGoodsResult<Unit> = when {
        // qty is validated before stock is compared. Qty 0 gives INVALID_FIELD even when available
        // is 0.
        qty <= 0 -> err(WhaleGoodsError.INVALID_FIELD, "qty", "购买数量必须 ≥ 1")
        // Equality passes: available 5 with qty 5 is allowed, while qty 6 gives CONFLICT. A
        // negative available makes any positive qty conflict.
        qty > available -> err(
            WhaleGoodsError.CONFLICT, "qty",
            "库存不足（可售 $available，需 $qty）",
        )
        else -> checkOk()
    }

    // ————— 状态流转 —————

    fun canTransitionOrder(from: OrderStatus, to: OrderStatus): Boolean =
        orderTransitions[from]?.contains(to) == true

    /**
     * This gate delegates to canTransitionOrder. A status with no entry in the map yields false,
     * so the transition is refused.
     */
    fun checkOrderTransition(from: OrderStatus, to: OrderStatus): WhaleGoodsResult<Unit> =
        if (canTransitionOrder(from, to)) checkOk()
        else err(WhaleGoodsError.ILLEGAL_TRANSITION, "status", "订单状态不允许 $from → $to")

    fun canTransitionProduct(from: ProductStatus, to: ProductStatus): Boolean =
        productTransitions[from]?.contains(to) == true

    fun checkProductTransition(from: ProductStatus, to: ProductStatus): WhaleGoodsResult<Unit> =
        if (canTransitionProduct(from, to)) checkOk()
        else err(WhaleGoodsError.ILLEGAL_TRANSITION, "status", "商品状态不允许 $from → $to")

    /**
     * Shop transitions have a predicate only; callers must turn the Boolean into a result
     * themselves.
     */
    fun canTransitionShop(from: ShopStatus, to: ShopStatus): Boolean =
        shopTransitions[from]?.contains(to) == true

    /**
     * Only emptiness and whitespace are checked; the key's format is not inspected.
     */
    fun checkIdempotencyKey(key: String): WhaleGoodsResult<Unit> =
        if (key.isBlank()) err(WhaleGoodsError.INVALID_FIELD, "idempotencyKey", "写操作必须带幂等键")
        else checkOk()

    fun checkAmount(unitPriceFen: Int, qty: Int, amountFen: Int): WhaleGoodsResult<Unit> {
        if (qty <= 0) return err(WhaleGoodsError.INVALID_FIELD, "qty", "购买数量必须 ≥ 1")
        if (unitPriceFen <= 0) return err(WhaleGoodsError.INVALID_FIELD, "unitPriceFen", "单价必须 > 0")
        // Both sides are widened to Long so the product cannot overflow. For example, 99,999,999 ×
        // 30 = 2,999,999,970 is above the Int maximum, so no Int amountFen can equal it and the
        // check fails.
        if (amountFen.toLong() != unitPriceFen.toLong() * qty) {
            return err(WhaleGoodsError.INVALID_FIELD, "amountFen", "金额与单价×数量不一致")
        }
        // This is reached only when qty and unit price are positive and amount equals unit price
        // times qty exactly.
        return checkOk()
    }

    // —— 内部统一错误入口 ——
    private fun err(code: WhaleGoodsError, field: String, message: String): WhaleGoodsResult<Unit> =
        whaleErr(code, field, message)
}
