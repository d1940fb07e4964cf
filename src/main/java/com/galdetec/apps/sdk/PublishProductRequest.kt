package com.galdetec.apps.sdk

/**
 * PublishProductRequest — input payload for publishing a product.
 */
data class PublishProductRequest(
    val shopId: String = "",
    val title: String,
    val images: List<String>,
    val priceFen: Int? = null,
    val stock: Int? = null,
    val skus: List<Sku> = emptyList(),
    /** Source URL of the product, if any. */
    val sourceUrl: String? = null,
    val sellingPoints: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val categoryPath: List<String> = emptyList(),
    val guideScript: String? = null,
)
