package com.galdetec.apps.sdk

/**
 * 创建订单请求。
 */
data class CreateOrderRequest(
    val shopId: String,
    val itemId: String,
    val skuId: String? = null,
    val qty: Int,
)
