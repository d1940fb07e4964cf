package com.galdetec.apps.sdk

/**
 * 鲸品展示层的纯函数 —— 买家可见过滤、分组 Tab、销量统计、自动下架判定 都在这里。
 * 全部不依赖 Android。UI 层只负责"用什么数据渲染"，不在 Composable 里写业务逻辑。
 */
object WhaleGoodsShowcase {

    const val TAB_RECOMMEND = "推荐"

    /** 计入销量的订单状态（UNPAID / CANCELLED 不在内） */
    private val SOLD_STATUSES = setOf(OrderStatus.PAID, OrderStatus.SHIPPED, OrderStatus.COMPLETED)

    // ——————————————————————————————————————————— 可见性 ———————————————————————————————————————————

    /** 买家视角能看见的：仅 LISTED（DRAFT/OFF_SHELF 隐藏） */
    fun isBuyerVisible(p: Product): Boolean = p.status == ProductStatus.LISTED

    // ——————————————————————————————————————————— Tab ———————————————————————————————————————————

    /**
     * 推荐 Tab + 动态 Tab 列表：动态 Tab = 已上架商品的一级类目，按"商品数量"降序，同数量按名称排序。
     * DRAFT / OFF_SHELF 不计入统计（买不到，分类也不展示）。
     */
    fun tabs(products: List<Product>): List<String> {
        // Missing or blank first segments are dropped, and ties sort by name so the order is
        // stable, e.g. C×5, A×3, B×3 gives 推荐, C, A, B.
        val counts = products
            .filter { it.status == ProductStatus.LISTED }
            .mapNotNull { it.categoryPath.firstOrNull()?.trim()?.takeIf { name -> name.isNotEmpty() } }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenBy { it.key }
            )
            .map { it.key }
        // The recommend tab always comes first, even when nothing is listed.
        return listOf(TAB_RECOMMEND) + counts
    }

    // ————————————————————————————————— 过滤（tab + 搜索）—————————————————————————————————

    /**
     * 买家视角的商品列表过滤。
     *  - 永远只看 LISTED（不论哪个 tab）
     *  - tabId == TAB_RECOMMEND 或空：不按类目筛
     *  - tabId 是某一级类目：只看首段类目命中的
     *  - query 非空：小写 contains 匹配 title / sellingPoints / categoryPath
     */
    fun filter(products: List<Product>, query: String, tabId: String): List<Product> {
        val q = query.trim().lowercase()
        val byTab = tabId.isNotBlank() && tabId != TAB_RECOMMEND
        return products.filter { p ->
            if (!isBuyerVisible(p)) return@filter false
            // The first category segment is trimmed just as in tabs(), so every tab name produced
            // there matches; tabId itself is not trimmed.
            if (byTab && p.categoryPath.firstOrNull()?.trim() != tabId) return@filter false
            // A blank query keeps every visible product that passed the tab check.
            if (q.isEmpty()) return@filter true
            p.title.lowercase().contains(q) ||
                p.sellingPoints.any { it.lowercase().contains(q) } ||
                p.categoryPath.any { it.lowercase().contains(q) }
        }
    }

    // ——————————————————————————————————————————— 销量 ———————————————————————————————————————————

    /** 该商品的累计销量 —— 只算"已付款或之后"的订单行（UNPAID / CANCELLED 剔除） */
    fun soldCount(orders: List<Order>, itemId: String): Int {
        // Returns 0 when no paid-or-later line matches.
        return orders
            .filter { it.itemId == itemId && it.status in SOLD_STATUSES }
            .sumOf { it.qty }
    }

    // ——————————————————————————————————————— 自动下架 ———————————————————————————————————————

    /**
     * 哪些 LISTED 的商品该被自动置 OFF_SHELF？
     * 判定：有 SKU 且 effectiveStock <= 0，或单件模式 stock != null 且 effectiveStock <= 0。
     * 单件卖家若未配置 stock（null），视为"无限库存"，永不自动下架。
     */
    fun idsToAutoOffShelf(products: List<Product>): List<String> =
        products
            .filter { it.status == ProductStatus.LISTED && isSoldOutForDelisting(it) }
            .map { it.id }

    fun isSoldOutForDelisting(p: Product): Boolean {
        // Only a product with no SKUs and no configured stock is exempt, so it is never delisted;
        // SKU products always fall through to the effectiveStock check.
        if (!p.hasSkus && p.stock == null) return false
        return p.effectiveStock <= 0
    }

    // ———————————————————————————————————————— 角标展示 ————————————————————————————————————————

    /** 售出至少 1 件才展示"已售 N 件"角标；0 件不挂。 */
    fun shouldShowSoldCount(count: Int): Boolean = count > 0
}
