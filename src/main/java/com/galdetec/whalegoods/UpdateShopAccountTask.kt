package com.galdetec.whalegoods

import androidx.compose.runtime.MutableState
import com.galdetec.apps.sdk.SettleAccount
import com.galdetec.apps.sdk.Shop
import com.galdetec.apps.sdk.ShopPatch
import com.galdetec.apps.sdk.WhaleGoodsResult

/**
 * 更新结算账户（真实 SDK 更新店铺结算账户）：商户给店铺配结算账户（名称/银行/账号）。
 * 调用 `store.updateShop(patch = ShopPatch(settleAccount = 结算账户快照))`，只传 settleAccount（账户名/开户行/卡号三字段）。
 * 账户三字段由输入框采集，空则以"待补充"兜底。
 */
internal suspend fun updateShopAccount(
    store: WhaleGoodsStore,
    current: Shop?,
    accountNameState: MutableState<String>,
    accountBankState: MutableState<String>,
    accountNoState: MutableState<String>,
): WhaleGoodsResult<Shop> = store.updateShop(
    shopId = current!!.id,
    patch = ShopPatch(
        settleAccount = SettleAccount(
            name = accountNameState.value.ifBlank { "待补充" },
            bank = accountBankState.value.ifBlank { "待补充" },
            no = accountNoState.value.ifBlank { "待补充" },
        ),
    ),
)
