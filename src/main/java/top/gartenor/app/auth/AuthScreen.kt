package top.gartenor.app.auth

/** 登录流程内的页面切换。 */
internal enum class AuthScreen { Home, Password, Sms, UserAgreement, Privacy }
