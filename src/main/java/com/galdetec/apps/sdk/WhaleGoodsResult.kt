/*
 * Defines the Ok/Err result that every API call returns, plus builders and checks for it. Err
 * holds a code, an optional field name and a message. It is typed WhaleGoodsResult<Nothing>, so
 * the out variance lets it stand for any WhaleGoodsResult<T>.
 */
package com.galdetec.apps.sdk

/**
 * Result type：成功为 [Ok]，失败为 [Err]。
 */
sealed interface WhaleGoodsResult<out T> {
    data class Ok<T>(val value: T) : WhaleGoodsResult<T>
    data class Err(
        val code: WhaleGoodsError,
        val field: String? = null,
        val message: String = "",
    ) : WhaleGoodsResult<Nothing>
}

// --- Convenience constructors / helpers ---

/** 构造 Ok。 */
fun <T> whaleOk(value: T): WhaleGoodsResult<T> = WhaleGoodsResult.Ok(value)
/** 构造 Err。 */
fun whaleErr(code: WhaleGoodsError, field: String? = null, message: String = ""): WhaleGoodsResult<Nothing> =
    WhaleGoodsResult.Err(code, field, message)
/** 成功但无返回值（如删除）。 */
fun checkOk(): WhaleGoodsResult<Unit> = WhaleGoodsResult.Ok(Unit)

// --- Convenience helpers ---

fun WhaleGoodsResult<*>.isOk(): Boolean = this is WhaleGoodsResult.Ok
fun WhaleGoodsResult<*>.isErr(): Boolean = this is WhaleGoodsResult.Err
/**
 * Returns null for Ok, so a null result means success.
 */
fun WhaleGoodsResult<*>.errorCode(): WhaleGoodsError? = (this as? WhaleGoodsResult.Err)?.code
