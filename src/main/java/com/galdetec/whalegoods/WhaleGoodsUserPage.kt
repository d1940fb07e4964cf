/*
 * Builds a cross-shop product showcase screen in Compose. On first composition it loads every
 * product, then each distinct shop's orders to work out sold counts, and checks for a current shop
 * to pick an empty-state message. The list view combines a search box, category tabs and a
 * two-column grid. The grid shows only the products that pass the search text and the active tab.
 * Tapping a card swaps the whole screen for a detail page, and submitting there places an order in
 * the background and then reloads everything. All state lives in `remember` variables inside
 * `WhaleGoodsUserPage`, so the detail view and the list view share the same products, sold counts,
 * search and tab.
 */
package com.galdetec.whalegoods

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdetec.apps.sdk.Order
import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.WhaleGoodsResult
import com.galdetec.apps.sdk.WhaleGoodsShowcase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [WhaleGoodsUserPage] 的全屏容器（自带主题皮肤）。
 */
@Composable
fun WhaleGoodsUserContent(
    dark: Boolean = false,
    soldCountTemplate: String = "已抢 {n} 件",
) {
    WhaleTheme(dark = dark) {
        // The Box fills the screen with `cardBg`, read inside the `WhaleTheme` content. The
        // sold-count template is passed on unchanged.
        Box(modifier = Modifier.fillMaxSize().background(LocalWhaleColors.current.cardBg)) {
            WhaleGoodsUserPage(soldCountTemplate = soldCountTemplate)
        }
    }
}

/**
 * 用户内容 · 原生 Compose 橱窗。
 *
 * 跨店浏览、首页分类、搜索、销量、详情、下单。
 * 下单走 store.placeOrder（一期假支付）。
 *
 * @param soldCountTemplate 「已抢」文案模板，{n} 会被替换成实际数量。
 */
@Composable
fun WhaleGoodsUserPage(
    soldCountTemplate: String = "已抢 {n} 件",
) {
    val context = LocalContext.current
    // The store is looked up once with the context from the first composition and then reused on
    // every recomposition.
    val store = remember { WhaleGoodsStore.of(context) }
    val scope = rememberCoroutineScope()

    // Every var below is screen-wide state. `refresh`, `buy` and the UI lambdas write to them, and
    // recomposition reads them.
    var products by remember { mutableStateOf<List<Product>>(emptyList()) }
    // Maps product id to sold count. A product missing from the map is shown as 0 sold.
    var soldByProduct by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var search by remember { mutableStateOf("") }
    var activeTab by remember { mutableStateOf(WhaleGoodsShowcase.TAB_RECOMMEND) }
    var lastOrder by remember { mutableStateOf<Order?>(null) }
    var orderError by remember { mutableStateOf("") }
    var emptyMessage by remember { mutableStateOf("") }
    // This is false only until the first `refresh` finishes. Nothing resets it, so a reload after
    // an order never brings back the loading hint.
    var loaded by remember { mutableStateOf(false) }
    // 非 null = 正在看这件的详情（独立详情页，返回回列表）；null = 在列表页
    var detail by remember { mutableStateOf<Product?>(null) }

    // Runs in four steps: load products, gather orders from each shop, derive sold counts, then
    // choose the empty message. Store calls run on `Dispatchers.IO`, and state is written back on
    // the caller's dispatcher.
    suspend fun refresh() {
        val result = withContext(Dispatchers.IO) { store.listProducts(null) }
        // Any non-Ok result becomes an empty list, so a failed load looks the same as having no
        // products.
        val list = (result as? WhaleGoodsResult.Ok)?.value?.items ?: emptyList()
        products = list
        val orders = mutableListOf<Order>()
        // Each shop is queried once, even if it has many products. A shop whose order page is not
        // Ok adds no orders, so its products count from zero.
        for (shopId in list.map { it.shopId }.distinct()) {
            val page = withContext(Dispatchers.IO) { store.listOrders(shopId, null) }
            (page as? WhaleGoodsResult.Ok)?.value?.items?.let { orders.addAll(it) }
        }
        soldByProduct = list.associate { product ->
            product.id to WhaleGoodsShowcase.soldCount(orders, product.id)
        }
        // 空状态文案：有没有店 → 决定引导用户建店还是等待上架
        val shop = withContext(Dispatchers.IO) { store.currentShop() }
        // This is computed even when products exist, but it is shown only when the product list is
        // empty.
        emptyMessage = if (shop == null) "还没有商家开店，先去「鲸好物商家助手」开店"
        else "商家还没有上架商品，上架后这里立刻能看到"
        loaded = true
    }
    // The `Unit` key runs the first load once when the page enters composition. Later loads come
    // only from `buy`.
    LaunchedEffect(Unit) { refresh() }

    // Not suspending, so click handlers can call it. The order and the follow-up `refresh` run in
    // a coroutine tied to this page's scope.
    fun buy(product: Product) {
        scope.launch {
            when (val result = withContext(Dispatchers.IO) { store.placeOrder(product) }) {
                is WhaleGoodsResult.Ok -> {
                    // Success replaces the banner order and clears any earlier error. The reload
                    // that follows updates the sold counts.
                    lastOrder = result.value
                    orderError = ""
                    refresh()
                }
                is WhaleGoodsResult.Err -> orderError = "下单失败：${result.message}"
            }
        }
    }

    // Tabs are recomputed only when the product list changes, not when the search text or active
    // tab changes.
    val tabs = remember(products) { WhaleGoodsShowcase.tabs(products) }
    // 商品刷新后，当前 tab 可能消失，这里校正回「推荐」。
    LaunchedEffect(tabs) {
        // `activeTab` is checked against the new tabs after composition, so a vanished tab falls
        // back to the recommend tab.
        if (activeTab !in tabs) activeTab = WhaleGoodsShowcase.TAB_RECOMMEND
    }
    val visible = remember(products, search, activeTab) {
        // The result is cached until products, search or `activeTab` changes. For example, typing
        // one character gives one new filter pass.
        WhaleGoodsShowcase.filter(products, search, activeTab)
    }

    // 详情态：点卡片进入独立详情页，返回回到列表。
    detail?.let { product ->
        WhaleProductDetailPage(
            product = product,
            soldCount = soldByProduct[product.id] ?: 0,
            soldCountTemplate = soldCountTemplate,
            onSubmit = {
                buy(product)
                detail = null
            },
            onBack = { detail = null },
        )
        // Returning early skips the list UI completely. The remembered states above still survive,
        // so search, tab and banner are intact when `onBack` or `onSubmit` sets `detail` to null.
        // `onSubmit` clears `detail` right after launching the order, so the list comes back
        // before the order result arrives.
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The query is held by the parent, so it survives a trip to the detail page.
        SearchBox(search) { search = it }
        // The tab row appears only once products exist.
        if (products.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Tab titles are the lazy keys, so each title may appear only once in `tabs`.
                items(tabs, key = { it }) { tab ->
                    CategoryTab(tab, tab == activeTab) { activeTab = tab }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        if (orderError.isNotEmpty()) {
            Text(
                orderError,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                color = LocalWhaleColors.current.danger,
                fontSize = 12.sp,
            )
        }
        lastOrder?.let {
            OrderBanner(it)
            Spacer(Modifier.height(8.dp))
        }
        // The weight gives the grid or hint all the height left below the search box, tabs, error
        // text and banner.
        Box(modifier = Modifier.weight(1f)) {
            // Order matters here. Loading is checked first, so the empty message never shows
            // before the first load. An empty catalog is then told apart from a filter that
            // matches nothing.
            when {
                !loaded -> CenterHint("加载中…")
                products.isEmpty() -> CenterHint(emptyMessage)
                visible.isEmpty() -> CenterHint("没有匹配的商品，换个词或切换类目看看")
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Product ids are the grid keys, so they must be unique within `visible`.
                    items(visible, key = { it.id }) { product ->
                        ProductCard(
                            product,
                            soldByProduct[product.id] ?: 0,
                            soldCountTemplate,
                        ) { detail = product }
                    }
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 搜索框（surfaceAlt + 内联放大镜线条）
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun SearchBox(query: String, onQueryChange: (String) -> Unit) {
    // The first padding is the outer margin, applied before clip and background. The second
    // padding is the inner space inside the rounded background.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(LocalWhaleColors.current.surfaceAlt)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SearchGlyph()
            Spacer(Modifier.width(8.dp))
            // The placeholder and the text field are stacked in the same Box. The placeholder
            // renders only while `query` is empty, so it vanishes on the first keystroke.
            Box(modifier = Modifier.weight(1f)) {
                // 输入为空时显示占位文案
                if (query.isEmpty()) {
                    Text("搜索商品", color = LocalWhaleColors.current.dim, fontSize = 13.sp)
                }
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = LocalWhaleColors.current.text, fontSize = 13.sp),
                    singleLine = true,
                )
            }
        }
    }
}

/** 放大镜图标：一个圆环加一条右下方向的手柄。 */
@Composable
private fun SearchGlyph() {
    val glyphColor = LocalWhaleColors.current.dim
    Canvas(modifier = Modifier.size(14.dp)) {
        // Every size scales from the smaller canvas side. On the 14dp canvas that gives a stroke
        // of about 1.68dp and a ring radius of about 4.48dp.
        val stroke = size.minDimension * 0.12f
        val radius = size.minDimension * 0.32f
        // The ring is centered up and to the left, at about 5.88dp, to leave room for the handle
        // toward the lower-right corner.
        val center = Offset(size.width * 0.42f, size.height * 0.42f)
        drawCircle(glyphColor, radius = radius, center = center, style = Stroke(width = stroke))
        // An offset of 0.72 times the radius on each axis puts the handle start close to where the
        // 45° diagonal meets the ring: about 3.2dp, or near 9.1dp from the origin. The handle then
        // runs to 90% of each side.
        val handleOffset = radius * 0.72f
        drawLine(
            glyphColor,
            start = Offset(center.x + handleOffset, center.y + handleOffset),
            end = Offset(size.width * 0.9f, size.height * 0.9f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * A tab title with an underline that shows only while the tab is selected.
 */
@Composable
private fun CategoryTab(title: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            color = if (selected) LocalWhaleColors.current.danger else LocalWhaleColors.current.textSoft,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        // The spacer and the 2dp underline box are always laid out, with the box 0dp wide when
        // unselected. This keeps every tab the same height whether selected or not.
        Spacer(Modifier.height(4.dp))
        // 选中时显示下划线
        Box(
            modifier = Modifier
                .height(2.dp)
                .width(if (selected) 18.dp else 0.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(if (selected) LocalWhaleColors.current.danger else Color.Transparent),
        )
    }
}

/**
 * A product grid card showing the cover, title, up to two tags, price and sold count. The whole
 * card calls `onClick`.
 */
@Composable
private fun ProductCard(
    product: Product,
    soldCount: Int,
    soldCountTemplate: String,
    onClick: () -> Unit,
) {
    // The remembered interaction source lets `clickable` run with no indication.
    val interaction = remember { MutableInteractionSource() }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(
            interactionSource = interaction,
            indication = null, // 去掉 Material ripple
            onClick = onClick,
        ),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LocalWhaleColors.current.cardBg),
    ) {
        Column {
            // Only the first image is used. An empty image list passes null to the cover.
            WhaleCover(imageUrl = product.images.firstOrNull())
            Column(modifier = Modifier.padding(10.dp)) {
                // 标题单行，长文本硬截断
                Text(
                    product.title,
                    color = LocalWhaleColors.current.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Clip, // 硬截断（不折行不出省略号）
                )
                Spacer(Modifier.height(6.dp))
                // 标签最多 2 个，每个标签是一个胶囊框
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // `cardTags` always returns at least one entry, so this row is never empty.
                    for (tag in cardTags(product).take(2)) TagChip(tag)
                }
                Spacer(Modifier.height(6.dp))
                // 价格在左、销量在右，底对齐
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        "¥${yuan(product.effectivePriceFen)}",
                        color = LocalWhaleColors.current.danger,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.weight(1f))
                    // Every `{n}` in the template is replaced. For example, "已抢 {n} 件" with 12
                    // sold becomes "已抢 12 件".
                    Text(
                        soldCountTemplate.replace("{n}", soldCount.toString()),
                        color = LocalWhaleColors.current.dim,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                    )
                }
            }
        }
    }
}

/** 卡片标签：非空标签优先，没有时退回第一级类目，再没有就显示「商品」。 */
private fun cardTags(product: Product): List<String> {
    // Blank tags are dropped but the kept tags are not trimmed. For example, `["", "sale"]` gives
    // `["sale"]`.
    val tags = product.tags.filter { it.isNotBlank() }
    if (tags.isNotEmpty()) return tags
    // Only the first category level is used, and it is trimmed. With no tags, `categoryPath ["
    // Food "]` gives `["Food"]`, and an empty path gives `["商品"]`.
    val category = product.categoryPath.firstOrNull()?.trim() ?: ""
    return listOf(category.ifBlank { "商品" })
}

/** 标签胶囊框：surfaceAlt 底 + 4dp 圆角 + 灰标签字。 */
@Composable
private fun TagChip(text: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(LocalWhaleColors.current.surfaceAlt)
            .padding(horizontal = 4.dp, vertical = 2.dp),
    ) {
        Text(text, color = LocalWhaleColors.current.dim, fontSize = 10.sp)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 下单凭证
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun OrderBanner(order: Order) {
    // Shows the last successful order and stays until a later order succeeds or the page leaves
    // composition.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = LocalWhaleColors.current.warnBg),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("下单成功（一期假支付，已标记已付）", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "订单 ${order.id} · ¥${yuan(order.amountFen)} · 数量 ${order.qty}",
                color = LocalWhaleColors.current.textSoft,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Fills the space it is given and centers one line of dim text. It serves the loading, empty and
 * no-match states.
 */
@Composable
private fun CenterHint(text: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = LocalWhaleColors.current.dim,
            fontSize = 13.sp,
        )
    }
}

/** 分转元，保留两位小数；null 显示「--」。 */
fun yuan(fen: Int?): String =
    if (fen == null) "--" else "%.2f".format(fen / 100.0)
