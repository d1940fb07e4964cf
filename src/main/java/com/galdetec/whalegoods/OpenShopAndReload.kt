/*
 * Builds a ShopApply from the chosen subject, submits it through the store, writes the outcome to
 * the status line, then reloads shop, products and loaded. All MutableState writes happen after
 * withContext returns, so they run on the caller's context rather than on IO. Reload runs whether
 * opening succeeded or failed.
 */
package com.galdetec.whalegoods

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.galdetec.apps.sdk.LicenseInfo
import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.Shop
import com.galdetec.apps.sdk.ShopApply
import com.galdetec.apps.sdk.ShopSubject
import com.galdetec.apps.sdk.WhaleGoodsGates
import com.galdetec.apps.sdk.WhaleGoodsResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 开店并刷新；成功时置 justOpened，开店请求在 IO 线程执行
internal suspend fun openShopAndReload(
    realNameStatus: String,
    licenseImages: SnapshotStateList<String>,
    subject: MutableState<ShopSubject>,
    store: WhaleGoodsStore,
    gates: WhaleGoodsGates,
    statusLine: MutableState<String>,
    managing: MutableState<Boolean>,
    justOpened: MutableState<Boolean>,
    shop: MutableState<Shop?>,
    products: MutableState<List<Product>>,
    loaded: MutableState<Boolean>,
) {
    // 企业主体附带营业执照图片，个人主体使用默认店名
    val apply = ShopApply(
        subject.value,
        realNameStatus,
        if (subject.value == ShopSubject.BUSINESS)
            LicenseInfo("", licenseImages.toList(), "")
        else null,
        if (subject.value == ShopSubject.PERSONAL) "我的小店" else "",
        null,
    )
    val result = withContext(Dispatchers.IO) { store.openShop(apply, gates) }
    val ok = result is WhaleGoodsResult.Ok
    // An Err shows its field before its message; a null field becomes an empty string, which
    // leaves a leading space before the message.
    statusLine.value = when (result) {
        is WhaleGoodsResult.Ok -> "开店已成功：${result.value.displayName}（即时生效，无需审核）"
        is WhaleGoodsResult.Err -> "开店失败：${result.field.orEmpty()} ${result.message}"
    }
    // On failure, managing and justOpened keep their previous values.
    if (ok) {
        managing.value = false
        justOpened.value = true  // 刚开店完成
    }
    reload(store, shop, products, loaded)
}
