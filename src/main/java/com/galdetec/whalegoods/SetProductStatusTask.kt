package com.galdetec.whalegoods

import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.ProductStatus
import com.galdetec.apps.sdk.WhaleGoodsResult

/**
 * 商品上/下架（真实 SDK 变更商品状态）：商户可对真实商品管理上/下架。
 * 调用 `store.setProductStatus`。
 */
internal suspend fun setProductStatusTask(
    store: WhaleGoodsStore,
    product: Product,
    nextStatus: ProductStatus,
): WhaleGoodsResult<Product> = store.setProductStatus(itemId = product.id, to = nextStatus)
