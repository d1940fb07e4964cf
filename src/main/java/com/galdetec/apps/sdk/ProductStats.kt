/*
 * Per-product sales, views and conversion, all zero by default; Product uses this as its default
 * stats.
 */
package com.galdetec.apps.sdk

data class ProductStats(
    val sales: Int = 0,
    val views: Int = 0,
    val conversion: Double = 0.0,
)
