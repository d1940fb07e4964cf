/*
 * Keeps one login session in the private "zg_auth" preferences file: save writes both tokens, the
 * user as JSON and an absolute expiry, load rebuilds them, updateUser replaces only the user, and
 * clear wipes everything.
 */
package top.gartenor.app.auth

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 会话持久化（SharedPreferences）。
 * 本地额外存一份 access token 的绝对过期时间。
 */
class ZgAuthStore(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("zg_auth", Context.MODE_PRIVATE)

    data class Stored(val user: ZgUser, val accessToken: String, val refreshToken: String, val accessExpiresAt: Long)

    fun load(): Stored? {
        val access = sp.getString(KEY_ACCESS, null) ?: return null
        val refresh = sp.getString(KEY_REFRESH, null) ?: return null
        val userJson = sp.getString(KEY_USER, null) ?: return null
        // A user JSON that fails to parse makes load return null, the same as any missing string
        // key, while a missing expiry reads as 0L.
        val user = runCatching { ZgUser.fromJson(JSONObject(userJson)) }.getOrNull() ?: return null
        return Stored(user, access, refresh, sp.getLong(KEY_EXPIRES_AT, 0L))
    }

    fun save(session: ZgSession, nowMillis: Long = System.currentTimeMillis()) {
        // apply updates the in-memory values at once and writes to disk in the background.
        sp.edit()
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .putString(KEY_USER, session.user.toJson().toString())
            .putLong(KEY_EXPIRES_AT, nowMillis + session.expiresIn * 1000L)
            .apply()
    }

    fun updateUser(user: ZgUser) {
        sp.edit().putString(KEY_USER, user.toJson().toString()).apply()
    }

    fun clear() { sp.edit().clear().apply() }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_USER = "user"
        const val KEY_EXPIRES_AT = "access_expires_at"
    }
}
