/*
 * Publishes the stored plan via publishProductTask on the IO dispatcher, writes the result to the
 * status line, clears the plan and image only on success, then reloads the list in every case.
 */
package com.galdetec.whalegoods

import androidx.compose.runtime.MutableState
import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.Shop
import com.galdetec.apps.sdk.WhaleGoodsContentPlanner
import com.galdetec.apps.sdk.WhaleGoodsResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.round

/**
 * 把 AI 结构化结果一键上架为真实 SDK Product，回显上架结果，然后重载商品列表。
 * 上架成功时清空当前方案与图片。
 */
internal suspend fun publishHeroProduct(
    heroPlanState: MutableState<WhaleGoodsContentPlanner.Plan?>,
    heroPriceYuanState: MutableState<String>,
    store: WhaleGoodsStore,
    current: Shop,
    heroTitleState: MutableState<String>,
    heroUriState: MutableState<String?>,
    statusLineState: MutableState<String>,
    shopState: MutableState<Shop?>,
    productsState: MutableState<List<Product>>,
    loadedState: MutableState<Boolean>,
) {
    // If there is no plan, this returns without setting the status or reloading.
    val capturedPlan = heroPlanState.value ?: return
    // 元转分
    val priceFen = heroPriceYuanState.value.toDoubleOrNull()?.let { round(it * 100).toInt() }
    // Price text that does not parse gives null, so the plan's own price is used; "19.99" rounds
    // to 1999 fen.
    val result = withContext(Dispatchers.IO) {
        publishProductTask(
            store = store,
            current = current,
            priceFen = priceFen,
            plan = capturedPlan,
            heroTitleState = heroTitleState,
            heroUriState = heroUriState,
        )
    }
    val ok = result is WhaleGoodsResult.Ok
    // A null effective price shows as ¥0.00, and a null error field leaves just the message.
    statusLineState.value = when (result) {
        is WhaleGoodsResult.Ok -> "已上架：${result.value.title} · ¥${"%.2f".format((result.value.effectivePriceFen ?: 0) / 100.0)} · 库存 ${result.value.effectiveStock}（用户侧已可见）"
        is WhaleGoodsResult.Err -> "上架失败：${result.field ?: ""} ${result.message}"
    }
    // On failure the plan and image stay in place, so the same input can be published again.
    if (ok) {
        heroPlanState.value = null
        heroUriState.value = null
    }
    // This runs after either outcome.
    reload(store, shopState, productsState, loadedState)
}
