package com.galdetec.apps.sdk

/**
 * 店铺信息的增量更新（字段留空表示不改），对应
 * [WhaleGoodsApi.updateShop]。
 */
data class ShopPatch(
    val displayName: String? = null,
    val category: String? = null,
    val intro: String? = null,
    val settleAccount: SettleAccount? = null,
)
