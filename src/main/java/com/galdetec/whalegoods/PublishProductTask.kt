package com.galdetec.whalegoods

import androidx.compose.runtime.MutableState
import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.PublishProductRequest
import com.galdetec.apps.sdk.Shop
import com.galdetec.apps.sdk.WhaleGoodsContentPlanner
import com.galdetec.apps.sdk.WhaleGoodsResult

/**
 * 商品上架（真实 SDK Product 上架）：商户按 AI 结构化结果一键上架。
 * 调用 `store.publishProduct`，库存固定为 10。
 * 用 [WhaleGoodsContentPlanner.Plan] 驱动发布（标题优先用户编辑的 [heroTitleState]，空则退回 Plan.title）。
 */
internal suspend fun publishProductTask(
    store: WhaleGoodsStore,
    current: Shop,
    priceFen: Int?,
    plan: WhaleGoodsContentPlanner.Plan,
    heroTitleState: MutableState<String>,
    heroUriState: MutableState<String?>,
): WhaleGoodsResult<Product> = store.publishProduct(
    PublishProductRequest(
        shopId = current.id,
        title = heroTitleState.value.ifBlank { plan.title },
        images = listOfNotNull(heroUriState.value),
        priceFen = priceFen ?: plan.priceFen,
        stock = 10,
        sellingPoints = plan.sellingPoints,
        tags = plan.tags,
        categoryPath = plan.categoryPath,
        guideScript = plan.description.joinToString("\n"),
    ),
)
