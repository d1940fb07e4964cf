package com.galdetec.apps.sdk

// 用户提交的开店申请
// 个人：realNameStatus 须 "verified"；企业：须带 LicenseInfo 且信用代码过校验。
data class ShopApply(
    val subject: ShopSubject,
    val realNameStatus: String = "",       // 个人必需
    val license: LicenseInfo? = null,      // 企业必需（店铺主体）
    val displayNameHint: String = "",      // 店名提示；空则由主体自动派生
    val settleAccount: SettleAccount? = null,
)
