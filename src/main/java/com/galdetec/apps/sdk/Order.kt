/*
 * Immutable order record holding shop, item, buyer, quantity, prices, status and stage timestamps.
 */
package com.galdetec.apps.sdk

data class Order(
    val id: String,
    val shopId: String,
    val itemId: String,
    val skuId: String?,
    val buyerId: String,
    val qty: Int,
    val unitPriceFen: Int,
    val amountFen: Int,
    val status: OrderStatus,
    val closedBy: ClosedBy? = null,
    val createdAt: Long = 0L,
    val paidAt: Long? = null,
    val shippedAt: Long? = null,
    val completedAt: Long? = null,
    val closedAt: Long? = null,
)
