/*
 * Flips one product between listed and off-shelf via setProductStatusTask on the IO dispatcher,
 * then reloads the list.
 */
package com.galdetec.whalegoods

import androidx.compose.runtime.MutableState
import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.ProductStatus
import com.galdetec.apps.sdk.Shop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 切换单个商品上/下架，然后重载商品列表（切换结果不回显）。
 */
internal suspend fun toggleProductStatus(
    store: WhaleGoodsStore,
    product: Product,
    shopState: MutableState<Shop?>,
    productsState: MutableState<List<Product>>,
    loadedState: MutableState<Boolean>,
) {
    // Any status other than LISTED, not only OFF_SHELF, becomes LISTED.
    val nextStatus = if (product.status == ProductStatus.LISTED) {
        ProductStatus.OFF_SHELF
    } else {
        ProductStatus.LISTED
    }
    // The returned result is ignored here, so a failed change is not reported.
    withContext(Dispatchers.IO) {
        setProductStatusTask(store = store, product = product, nextStatus = nextStatus)
    }
    reload(store, shopState, productsState, loadedState)
}
