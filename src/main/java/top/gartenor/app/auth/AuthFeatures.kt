/*
 * Compile-time flag for the WeChat login feature, currently false.
 */
package top.gartenor.app.auth

/** 前端功能开关：占位功能先隐藏入口。 */
object AuthFeatures {
    const val WECHAT_LOGIN_ENABLED = false
}
