package top.gartenor.app.auth

/** 服务端错误：code 是错误码，message 是提示信息。 */
class ZgApiException(val code: String, override val message: String, val status: Int = 0) : Exception(message)
