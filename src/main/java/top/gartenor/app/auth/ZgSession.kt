package top.gartenor.app.auth

/** 会话快照：用户信息及访问/刷新令牌。 */
data class ZgSession(
    val user: ZgUser,
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
)
