package com.galdetec.whalegoods

import androidx.compose.runtime.MutableState

import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.Shop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 重载商家助手状态：当前店铺及其全部商品（含下架），读完置 loaded
internal suspend fun reload(
    store: WhaleGoodsStore,
    shop: MutableState<Shop?>,
    products: MutableState<List<Product>>,
    loaded: MutableState<Boolean>,
) {
    val current = withContext(Dispatchers.IO) { store.currentShop() }
    shop.value = current
    products.value = if (current == null) emptyList()
    else withContext(Dispatchers.IO) { store.merchantProducts(current.id) }
    loaded.value = true
}
