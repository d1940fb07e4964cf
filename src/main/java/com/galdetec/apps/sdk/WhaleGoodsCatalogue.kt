/*
 * Holds the fixed list of platform categories and tests membership.
 */
package com.galdetec.apps.sdk

/**
 * 可挂牌的平台类目目录。
 */
object WhaleGoodsCatalogue {
    val categories: List<String> = listOf(
        "食品生鲜", "零食饮料", "家居日用", "美妆个护", "服饰鞋包",
        "数码配件", "母婴玩具", "健康养生", "办公文具", "宠物用品",
    )

    /**
     * Exact match only, with no trimming or case folding.
     */
    fun isKnown(category: String): Boolean = category in categories
}
