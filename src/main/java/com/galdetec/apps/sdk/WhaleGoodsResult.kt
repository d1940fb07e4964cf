package com.galdetec.apps.sdk

/**
 * Result type：成功为 [Ok]，失败为 [Err]。
 */
sealed interface WhaleGoodsResult<out T> {
    data class Ok<T>(val value: T) : WhaleGoodsResult<T>
    /**
     * Err is typed with Nothing, so covariance lets it stand for any result type.
     */
    data class Err(
        val code: WhaleGoodsError,
        val field: String? = null,
        val message: String = "",
    ) : WhaleGoodsResult<Nothing>
}
