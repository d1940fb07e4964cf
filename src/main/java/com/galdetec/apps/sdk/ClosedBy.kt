package com.galdetec.apps.sdk

/** 订单关闭の责任方标记。 */
enum class ClosedBy {
    /** 买家侧主动关闭。 */
    BUYER,

    /** 卖家侧主动关闭。 */
    SELLER,

    /** 系统或平台自动关闭。 */
    SYSTEM 
}
