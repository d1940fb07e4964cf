package com.galdetec.apps.sdk

/** 开店主体类型。 */
enum class ShopSubject { PERSONAL, BUSINESS }
