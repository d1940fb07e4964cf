/*
 * Keeps one process-wide login session: user, access token, refresh token and expiry time. It
 * loads saved credentials at startup and checks them in the background, and it turns login,
 * password change and refresh results into both local storage and in-memory state. Every account
 * call goes through withSession, which supplies a current access token, refreshes it on a 401 and
 * retries once. refreshMutex makes concurrent refreshes happen one at a time. Every change to the
 * user is written to a Compose state and to accountFlow together, so both kinds of observer see
 * the same account.
 */
package top.gartenor.app.auth

import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import top.gartenor.app.BuildConfig

class ZgAuthManager private constructor(context: Context) {
    companion object {
        @Volatile
        private var instance: ZgAuthManager? = null

        /**
         * The lock is checked twice, so the first caller builds the instance and later callers
         * skip the lock. The context is used only on that first call.
         */
        fun get(context: Context): ZgAuthManager {
            return instance ?: synchronized(this) {
                instance ?: ZgAuthManager(context).also { instance = it }
            }
        }
    }

    /**
     * The application context is kept instead of the caller's context, so a short-lived screen is
     * not held by this long-lived object.
     */
    private val appContext = context.applicationContext
    private val store = ZgAuthStore(appContext)
    private val api = ZgAuthApi()
    /**
     * With a SupervisorJob, a failed background job such as the server logout does not cancel the
     * other jobs on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val userState = mutableStateOf<ZgUser?>(null)
    private val _accountFlow = MutableStateFlow<ZgUser?>(null)
    val accountFlow: StateFlow<ZgUser?> = _accountFlow
    private val refreshMutex = Mutex()

    private var accessToken: String? = null
    private var refreshToken: String? = null
    /**
     * This is an epoch time in milliseconds. A value of 0 makes ensureAccessToken treat the token
     * as expired and refresh it.
     */
    private var accessExpiresAt = 0L

    init {
        val stored = store.load()
        if (stored != null) {
            setUser(stored.user)
            _accountFlow.value = stored.user
            accessToken = stored.accessToken
            refreshToken = stored.refreshToken
            accessExpiresAt = stored.accessExpiresAt
            // The startup check runs off the caller's thread, and runCatching swallows any
            // exception from it. Until the check finishes, the stored user is shown as logged in.
            scope.launch { runCatching { validateSessionOnStartup() } }
        }
    }

    private fun setUser(user: ZgUser?) {
        userState.value = user
    }

    val user: ZgUser?
        get() = userState.value

    suspend fun login(phone: String, password: String) {
        AuthValidation.phoneError(phone)?.let { throw ZgApiException("invalid_phone", it) }
        AuthValidation.passwordError(password)?.let { throw ZgApiException("invalid_password", it) }
        val session = api.login(phone, password)
        applySession(session)
    }

    fun logout() {
        // The refresh token is read before the fields are cleared, so the server logout can still
        // send it.
        val token = refreshToken
        setUser(null)
        _accountFlow.value = null
        accessToken = null
        refreshToken = null
        accessExpiresAt = 0L
        store.clear()
        if (!token.isNullOrEmpty()) {
            scope.launch { runCatching { api.logout(token) } }
        }
    }

    /** 修改用户名（1-20 个字符），成功后将服务端返回的 user 落库。 */
    suspend fun updateNickname(nickname: String) {
        // Length is counted after trimming, so "  Tom  " counts as 3 characters.
        val value = nickname.trim()
        if (value.isEmpty() || value.length > 20) {
            throw ZgApiException("invalid_nickname", "用户名长度需为 1-20 个字符")
        }
        val user = withSession { token -> api.updateNickname(token, value) }
        store.updateUser(user)
        setUser(user)
        _accountFlow.value = user
    }

    /** 修改密码，成功后用服务端返回的新 session 更新本地凭据。 */
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        if (oldPassword.isEmpty()) throw ZgApiException("invalid_password", "请输入旧密码")
        AuthValidation.passwordError(newPassword)?.let { throw ZgApiException("invalid_password", it) }
        if (oldPassword == newPassword) throw ZgApiException("invalid_password", "新密码不能与旧密码相同")
        val session = withSession { token -> api.changePassword(token, oldPassword, newPassword) }
        applySession(session)
    }

    /** 提交实名认证，成功后落库为服务端返回的最新 me。 */
    suspend fun submitVerification(realName: String, idNumber: String) {
        val name = realName.trim()
        // Surrounding spaces are removed and letters are uppercased, so a trailing lowercase x in
        // the ID number reaches the server as X.
        val id = idNumber.trim().uppercase()
        if (name.isEmpty() || id.isEmpty()) {
            throw ZgApiException("invalid_verification", "请填写姓名和身份证号")
        }
        val user = withSession { token -> api.submitVerification(token, name, id) }
        store.updateUser(user)
        setUser(user)
        _accountFlow.value = user
    }

    /** 问题反馈，附带应用版本、机型与系统版本。 */
    suspend fun submitFeedback(content: String, contact: String) {
        withSession { token ->
            api.submitFeedback(
                token,
                content,
                contact,
                BuildConfig.VERSION_NAME,
                Build.MODEL.orEmpty(),
                "Android ${Build.VERSION.RELEASE.orEmpty()}"
            )
        }
    }

    /**
     * 取一个保证有效的 access token（必要时刷新）。
     */
    suspend fun requireAccessToken(): String {
        return ensureAccessToken()
    }

    // 提前 30 秒判定过期。
    private suspend fun ensureAccessToken(): String {
        val token = accessToken
        // A token counts as expired 30 seconds early. For example, if accessExpiresAt is now+20s,
        // then now < now+20s−30s is false, so the token is refreshed.
        if (!token.isNullOrEmpty() && System.currentTimeMillis() < accessExpiresAt - 30_000) {
            return token
        }
        return refreshAccessToken()
    }

    // 在 refreshMutex 保护下刷新。
    private suspend fun refreshAccessToken(): String {
        return refreshMutex.withLock { refreshLocked() }
    }

    // 调用方已持有 refreshMutex。直接刷新，不再抢锁。
    private suspend fun refreshLocked(): String {
        // With no refresh token, the error is the same 401 token_invalid that a rejected refresh
        // produces.
        val rt = refreshToken ?: throw sessionInvalid()
        val session = try {
            api.refresh(rt)
        } catch (e: ZgApiException) {
            // Only a 401 from refresh becomes token_invalid (status 401); other failures propagate unchanged
            // and keep the stored credentials, so a later call can retry.
            if (e.status == 401) {
                throw sessionInvalid()
            }
            throw e
        }
        // applySession also replaces the refresh token and the expiry time, not only the access
        // token.
        applySession(session)
        return session.accessToken
    }

    private fun sessionInvalid(): ZgApiException {
        return ZgApiException("token_invalid", "登录状态已失效，请重新登录", status = 401)
    }

    /**
     * 携带 access token 执行一次请求；收到 401 时刷新 token 并自动重试一次。
     * 重试仍返回 401 时判定会话失效、清空本地凭据。
     */
    suspend fun <T> withSession(block: suspend (token: String) -> T): T {
        val token = ensureAccessToken()
        return try {
            block(token)
        } catch (e: ZgApiException) {
            // Only a 401 leads to a refresh. Any other error reaches the caller without a retry.
            if (e.status != 401) throw e
            // token 已过期：刷新并重试一次，并发 401 只触发一次 refresh
            val fresh = refreshMutex.withLock {
                val current = accessToken
                // While this coroutine waited for the lock, another one may already have
                // refreshed. A token that is different from the rejected one and not near expiry
                // is reused, so the server is not asked to refresh again.
                if (!current.isNullOrEmpty()
                    && current != token
                    && System.currentTimeMillis() < accessExpiresAt - 30_000
                ) {
                    current
                } else {
                    refreshLocked()
                }
            }
            try {
                block(fresh)
            } catch (e2: ZgApiException) {
                // A 401 even with a freshly issued token clears the whole session. Other errors
                // leave it in place.
                if (e2.status == 401) markSessionExpired()
                throw e2
            }
        }
    }

    // 刷新后的重试仍被拒：本地视为已登出，清空凭据与当前用户。
    private fun markSessionExpired() {
        store.clear()
        setUser(null)
        _accountFlow.value = null
        accessToken = null
        refreshToken = null
        accessExpiresAt = 0L
    }

    // 启动校验：用 access token 调 /me 拿最新用户信息；401 时刷新后重试一次，
    // 刷新被拒（token_invalid 即 401）或仍为 401 才清空登录态。其它错误不影响已登录状态。
    private suspend fun validateSessionOnStartup() {
        try {
            // ensureAccessToken may already refresh here. If that refresh is rejected, its 401
            // reaches the catch below, the refresh is tried once more, and the session is cleared
            // if it fails again.
            adoptServerUser(api.me(ensureAccessToken()))
        } catch (e: ZgApiException) {
            // Network or server errors other than 401 keep the restored session as it is.
            if (e.status != 401) return
            try {
                adoptServerUser(api.me(refreshAccessToken()))
            } catch (e2: ZgApiException) {
                if (e2.status == 401) markSessionExpired()
            }
        }
    }

    // 采用服务端返回的用户信息；id 为空时忽略。
    private fun adoptServerUser(me: ZgUser) {
        if (me.id.isBlank()) return
        // The stored user is rewritten only when the server's copy differs from it.
        val current = store.load()?.user
        if (current != me) store.updateUser(me)
        setUser(me)
        _accountFlow.value = me
    }

    // 把 session 落库并同步到内存状态与 accountFlow。
    private fun applySession(session: ZgSession) {
        store.save(session)
        setUser(session.user)
        _accountFlow.value = session.user
        accessToken = session.accessToken
        refreshToken = session.refreshToken
        // expiresIn is in seconds. For example, 3600 gives an expiry of now + 3,600,000 ms.
        accessExpiresAt = System.currentTimeMillis() + session.expiresIn * 1000L
    }
}
