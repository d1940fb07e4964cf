package com.galdetec.apps.sdk

/** 店铺状态。 */
enum class ShopStatus { CREATED, ACTIVE, REJECTED, SUSPENDED, CLOSED }
