package com.galdetec.apps.sdk

/** 分页结果（cursor-based）。 */
data class Page<T>(val items: List<T>, val nextCursor: String?)
