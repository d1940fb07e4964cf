package com.galdetec.apps.sdk

/**
 * Product — a product belonging to a shop.
 */
data class Product(
    val id: String,
    val shopId: String,
    val title: String,
    val images: List<String>,
    val sellingPoints: List<String>,
    val tags: List<String>,
    /** Category path from root: [Beauty, Skincare, Serum] */
    val categoryPath: List<String>,
    /** Base price in fen (1/100 yuan). Ignored when SKUs are present. */
    val priceFen: Int? = null,
    val stock: Int? = null,
    /** SKU list. Empty = no variants. */
    val skus: List<Sku> = emptyList(),
    val guideScript: String? = null,
    val stats: ProductStats = ProductStats(),
    val status: ProductStatus = ProductStatus.DRAFT,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
) {
    /** True if this product has SKU variants. */
    val hasSkus: Boolean get() = skus.isNotEmpty()

    /** Effective price — from SKUs (min) or from base priceFen. */
    val effectivePriceFen: Int? get() = if (hasSkus) skus.minOfOrNull { it.priceFen } else priceFen

    /** Effective stock — sum of SKU stocks or base stock. */
    val effectiveStock: Int get() = if (hasSkus) skus.sumOf { it.stock } else (stock ?: 0)

    /** True if the product is sold out (stock <= 0). */
    val soldOut: Boolean get() = effectiveStock <= 0
}
