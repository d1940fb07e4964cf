/*
 * Declares the seller-center operations for opening and editing shops, publishing and listing
 * products, and creating and moving orders. Every method is suspend and returns a
 * WhaleGoodsResult, so callers branch on Ok or on an Err carrying a WhaleGoodsError code.
 */
package com.galdetec.apps.sdk

/**
 * 鲸水产品卖家中心 — Consumer SDK 接口。
 *
 * 通过本接口创建店铺、挂商品、接单流转、读写店铺与订单。
 *
 * Methods are `suspend` — call from a coroutine or bridge into your code.
 * [createOrder] takes an explicit idempotencyKey.
 */
interface WhaleGoodsApi {
    /**
     * Omitting gates uses WhaleGoodsGates.ALL_AUTO, where all four review gates are AUTO.
     */
    suspend fun openShop(apply: ShopApply, gates: WhaleGoodsGates = WhaleGoodsGates.ALL_AUTO): WhaleGoodsResult<Shop>

    suspend fun createShop(req: CreateShopRequest): WhaleGoodsResult<Shop>

    suspend fun getShop(shopId: String): WhaleGoodsResult<Shop>

    suspend fun updateShop(shopId: String, patch: ShopPatch): WhaleGoodsResult<Shop>

    suspend fun publishProduct(req: PublishProductRequest): WhaleGoodsResult<Product>

    suspend fun getProduct(itemId: String): WhaleGoodsResult<Product>

    suspend fun setProductStatus(itemId: String, to: ProductStatus): WhaleGoodsResult<Product>

    suspend fun archiveProduct(itemId: String): WhaleGoodsResult<Unit>

    /**
     * shopId is nullable; cursor defaults to null and pairs with the Page result.
     */
    suspend fun listProducts(shopId: String?, cursor: String? = null): WhaleGoodsResult<Page<Product>>

    suspend fun createOrder(req: CreateOrderRequest, idempotencyKey: String): WhaleGoodsResult<Order>

    suspend fun updateOrderStatus(orderId: String, to: OrderStatus, by: Actor): WhaleGoodsResult<Order>

    suspend fun listOrders(shopId: String, status: OrderStatus? = null): WhaleGoodsResult<Page<Order>>
}
