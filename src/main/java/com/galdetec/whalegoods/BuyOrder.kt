/*
 * Places a one-unit order for a product by passing a request and a per-call random key to the
 * store's createOrder.
 */
package com.galdetec.whalegoods

import com.galdetec.apps.sdk.CreateOrderRequest
import com.galdetec.apps.sdk.Order
import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.WhaleGoodsResult

import java.util.UUID

/**
 * The WhaleGoodsResult from createOrder is returned as is and is not inspected or unwrapped here.
 */
internal suspend fun WhaleGoodsStore.placeOrder(
    product: Product,
): WhaleGoodsResult<Order> = createOrder(
    CreateOrderRequest(shopId = product.shopId, itemId = product.id, qty = 1),
    // A fresh random key for each purchase attempt.
    "buy-${UUID.randomUUID()}"
)
