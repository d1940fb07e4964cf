/*
 * Wraps a JSON-over-HTTP account service. Each public suspend method builds a JSONObject body,
 * passes it to execute with an optional bearer token, and reads fields out of the reply. execute
 * runs the blocking OkHttp call on Dispatchers.IO, appends the path to baseUrl, and turns IO
 * failures and non-2xx statuses into ZgApiException, so callers get either a parsed JSONObject or
 * that exception. Apart from baseUrl and the client, nothing is kept between calls, and the caller
 * supplies tokens on every call.
 */
package top.gartenor.app.auth

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl is read once per instance at construction, and every instance built without an explicit
 * client shares the companion's defaultClient.
 */
class ZgAuthApi(
    // The JVM property zg.api.base points it elsewhere (the stand-in in stubs/).
    private val baseUrl: String = System.getProperty("zg.api.base") ?: "https://auth.example/api",
    private val client: OkHttpClient = defaultClient,
) {
    suspend fun login(phone: String, password: String): ZgSession {
        val body = JSONObject().put("phone", phone).put("password", password)
        // Login sends no Authorization header because execute gets no accessToken here.
        val resp = execute("POST", "/auth/login", body)
        // sessionFrom uses optString, so missing token fields become empty strings rather than
        // errors.
        return sessionFrom(resp)
    }

    suspend fun refresh(refreshToken: String): ZgSession {
        val body = JSONObject().put("refresh_token", refreshToken)
        val resp = execute("POST", "/auth/refresh", body)
        return sessionFrom(resp)
    }

    /**
     * execute reports network failures as ZgApiException too, so this catch also ignores an
     * unreachable server.
     */
    suspend fun logout(refreshToken: String) {
        try {
            execute("POST", "/auth/logout", JSONObject().put("refresh_token", refreshToken))
        } catch (_: ZgApiException) {
            // 退出登录忽略接口错误
        }
    }

    suspend fun me(accessToken: String): ZgUser {
        val resp = execute("GET", "/auth/me", null, accessToken)
        return ZgUser.fromJson(resp.optJSONObject("user") ?: JSONObject())
    }

    suspend fun changePassword(accessToken: String, oldPassword: String, newPassword: String): ZgSession {
        val resp = execute(
            "POST", "/auth/password",
            JSONObject().put("old_password", oldPassword).put("new_password", newPassword),
            accessToken,
        )
        // Unlike sessionFrom, getString throws JSONException when either token field is absent
        // from a successful reply.
        return ZgSession(
            user = ZgUser.fromJson(resp.optJSONObject("user") ?: JSONObject()),
            accessToken = resp.getString("access_token"),
            refreshToken = resp.getString("refresh_token"),
            expiresIn = resp.optLong("expires_in", 1800),
        )
    }

    /**
     * The agreed flag is hard-coded to true in every submission.
     */
    suspend fun submitVerification(accessToken: String, realName: String, idNumber: String): ZgUser {
        val resp = execute(
            "POST", "/auth/verification",
            JSONObject().put("real_name", realName).put("id_number", idNumber).put("agreed", true),
            accessToken,
        )
        return ZgUser.fromJson(resp.optJSONObject("user") ?: JSONObject())
    }

    suspend fun updateNickname(accessToken: String, nickname: String): ZgUser {
        val resp = execute("POST", "/auth/profile", JSONObject().put("nickname", nickname), accessToken)
        return ZgUser.fromJson(resp.optJSONObject("user") ?: JSONObject())
    }

    suspend fun submitFeedback(accessToken: String, content: String, contact: String, appVersion: String, device: String, osVersion: String) {
        execute("POST", "/feedback", JSONObject()
            .put("content", content)
            .put("contact", contact)
            .put("app_version", appVersion)
            .put("device", device)
            .put("os_version", osVersion), accessToken)
    }

    // ── 我的中心 / 云配置 ──
    suspend fun getPrefs(accessToken: String, keys: List<String> = emptyList()): JSONObject {
        // Keys are joined without URL encoding, e.g. ["a","b"] gives "/me/prefs?keys=a,b".
        val path = if (keys.isEmpty()) "/me/prefs" else "/me/prefs?keys=" + keys.joinToString(",")
        return execute("GET", path, null, accessToken).optJSONObject("prefs") ?: JSONObject()
    }

    /** prefs: key -> (value, version) */
    suspend fun putPrefs(accessToken: String, prefs: Map<String, Pair<String, Int>>, force: Boolean = false): JSONObject {
        val p = JSONObject()
        // Each pair becomes a nested object, e.g. "theme" to ("dark" to 3) becomes
        // {"theme":{"value":"dark","version":3}}.
        prefs.forEach { (k, ver) -> p.put(k, JSONObject().put("value", ver.first).put("version", ver.second)) }
        // Returns the whole response object, not an unwrapped prefs field.
        return execute("PUT", "/me/prefs", JSONObject().put("prefs", p).put("force", force), accessToken)
    }

    // ── 账号订阅 / 收藏状态 ──
    suspend fun getOwned(accessToken: String): JSONObject =
        execute("GET", "/me/owned", null, accessToken)

    /**
     * The ids are sent as a JSON array in list order.
     */
    suspend fun putOwned(accessToken: String, kind: String, ids: List<String>): JSONObject =
        execute("PUT", "/me/owned", JSONObject().put("kind", kind).put("ids", JSONArray().apply { ids.forEach { put(it) } }), accessToken)

    // ── 账号级全局用户状态 ──
    suspend fun getAccountState(accessToken: String): JSONObject =
        execute("GET", "/account/state", null, accessToken).optJSONObject("state") ?: JSONObject()

    /**
     * The caller's object is nested under a "state" key, and the full response is returned.
     */
    suspend fun putAccountState(accessToken: String, state: JSONObject): JSONObject =
        execute("PUT", "/account/state", JSONObject().put("state", state), accessToken)

    // ── 用户资料 / 大文件（头像）──
    suspend fun getUserAvatar(accessToken: String, userId: String): JSONObject? =
        runCatching { execute("GET", "/users/${userId}/avatar", null, accessToken).optJSONObject("avatar") }.getOrNull()

    /** 当前用户的头像元数据 */
    suspend fun getAvatars(accessToken: String): JSONObject =
        execute("GET", "/me/avatars", null, accessToken).optJSONObject("avatars") ?: JSONObject()

    /** 覆盖头像元数据 */
    suspend fun putAvatars(accessToken: String, avatars: JSONObject): JSONObject =
        execute("PUT", "/me/avatars", JSONObject().put("avatars", avatars), accessToken)

    /**
     * With the default targetId the query ends in "target_id=" with an empty value.
     */
    suspend fun getAsset(accessToken: String, kind: String, targetId: String = ""): String? {
        // Any failure inside execute, not only ZgApiException, ends the method with null.
        val resp = runCatching {
            execute("GET", "/me/assets?kind=$kind&target_id=$targetId", null, accessToken)
        }.getOrElse { return null }
        val asset = resp.optJSONObject("asset") ?: return null
        // optString yields an empty string for a missing key, so ifBlank turns missing, empty or
        // whitespace-only data into null.
        val b64 = asset.optString("b64")
        // 请求失败或无数据时返回 null
        return b64.ifBlank { null }
    }

    /** 上传 base64 资源。 */
    suspend fun putAsset(accessToken: String, kind: String, targetId: String, b64: String, mime: String = "image/jpeg") {
        // The response is discarded, and errors from execute reach the caller.
        execute("PUT", "/me/assets", JSONObject().put("kind", kind).put("target_id", targetId).put("mime", mime).put("b64", b64), accessToken)
    }

    /**
     * A readTimeoutSec of 0 or less keeps the client's own read timeout.
     */
    internal suspend fun execute(method: String, path: String, body: JSONObject?, accessToken: String? = null, readTimeoutSec: Int = 0): JSONObject =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                .url(baseUrl.trimEnd('/') + path)
                .header("Accept", "application/json")
            // The header is added only when a token is given, which keeps login and refresh
            // unauthenticated.
            if (accessToken != null) builder.header("Authorization", "Bearer $accessToken")
            // A payload is built for every method, but only the POST, PUT and fallback branches
            // attach it.
            val payload = (body ?: JSONObject()).toString().toRequestBody(JSON_MEDIA_TYPE)
            when (method) {
                "POST" -> builder.post(payload)
                "PUT" -> builder.put(payload)
                "DELETE" -> builder.delete()
                "GET" -> builder.get()
                else -> builder.method(method, payload)
            }

            // newBuilder derives a client that overrides only the read timeout, e.g. 60 gives 60
            // seconds instead of the default 15.
            val callClient = if (readTimeoutSec > 0)
                client.newBuilder().readTimeout(readTimeoutSec.toLong(), TimeUnit.SECONDS).build()
            else client
            val response = try {
                callClient.newCall(builder.build()).execute()
            } catch (error: IOException) {
                // The IOException is replaced by a ZgApiException with code "network" and no HTTP
                // status.
                throw ZgApiException("network", "网络连接失败，请检查网络后重试")
            }

            // use closes the response body even when the error branch throws.
            response.use {
                val text = it.body?.string().orEmpty()
                // An empty or non-JSON body yields null instead of an exception.
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (!it.isSuccessful) {
                    // Server-supplied code and message win, otherwise the status is used, e.g. a
                    // 404 with a plain-text body gives code "http_404".
                    val code = json?.optString("code").orEmpty().ifEmpty { "http_${it.code}" }
                    val message = json?.optString("message").orEmpty().ifEmpty { "请求失败（${it.code}）" }
                    throw ZgApiException(code, message, it.code)
                }
                // A successful reply with an empty or non-JSON body becomes an empty JSONObject.
                json ?: JSONObject()
            }
        }

    /**
     * expires_in falls back to 1800 when absent.
     */
    private fun sessionFrom(resp: JSONObject): ZgSession = ZgSession(
        user = ZgUser.fromJson(resp.optJSONObject("user") ?: JSONObject()),
        accessToken = resp.optString("access_token"),
        refreshToken = resp.optString("refresh_token"),
        expiresIn = resp.optLong("expires_in", 1800),
    )

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        // Connect times out after 10 seconds, and reads and writes after 15 seconds each.
        private val defaultClient =
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
    }
}
