/*
 * Writes the account name, bank and number to the store off the main thread, then sets the status
 * line and reloads shop state.
 */
package com.galdetec.whalegoods

import androidx.compose.runtime.MutableState

import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.Shop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 保存结算账户（只影响回款，不影响上架），在 IO 线程执行
internal suspend fun saveAccountSettings(
    store: WhaleGoodsStore,
    current: Shop?,
    accountName: MutableState<String>,
    accountBank: MutableState<String>,
    accountNo: MutableState<String>,
    statusLine: MutableState<String>,
    shop: MutableState<Shop?>,
    products: MutableState<List<Product>>,
    loaded: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) {
        updateShopAccount(store, current, accountName, accountBank, accountNo)
    }
    statusLine.value = "结算账户已保存（只影响回款，不影响上架）"
    // Reload starts only after the IO write has finished, so it reads the store after the update.
    reload(store, shop, products, loaded)
}
