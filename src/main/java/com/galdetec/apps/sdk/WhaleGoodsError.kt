package com.galdetec.apps.sdk

/** 鲸水产品卖家中心标准错误码。 */
enum class WhaleGoodsError {
    /** 字段非法。 */ INVALID_FIELD,
    /** 资源不存在。 */ NOT_FOUND,
    /** 非法状态流转。 */ ILLEGAL_TRANSITION,
    /** 冲突。 */ CONFLICT,
}
