package com.galdetec.apps.sdk

/**
 * 创建店铺请求。
 */
data class CreateShopRequest(
    val heroName: String,
    val subjectType: SubjectType,
    val licenseNo: String,
    val settleAccount: SettleAccount? = null,
)
