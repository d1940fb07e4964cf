package top.gartenor.app.update

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import top.gartenor.app.BuildConfig

/** 版本服务：查询最新 Android 发布，下载安装包并校验 SHA-256。 */
object ZgUpdateService {

    // The JVM property zg.api.base points it elsewhere (the stand-in in stubs/).
    private val apiBase: String get() = System.getProperty("zg.api.base") ?: BuildConfig.ZG_API_BASE

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** 比已安装版本新的发布；没有时返回 null，请求失败抛出。 */
    suspend fun check(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(apiBase.trimEnd('/') + "/app/release/latest?platform=android")
            .header("Accept", "application/json")
            .build()
        val json = http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            JSONObject(resp.body?.string().orEmpty())
        }
        val release = json.optJSONObject("release") ?: return@withContext null
        val info = UpdateInfo(
            versionCode = release.getLong("version_code"),
            versionName = release.optString("version_name"),
            minVersionCode = release.optLong("min_version_code", 0L),
            url = release.getString("url"),
            sha256 = release.getString("sha256"),
            changelog = release.optString("changelog"),
        )
        if (info.versionCode > currentVersionCode(context)) info else null
    }

    /** 把安装包流式写入缓存目录，回报 0–100 进度；SHA-256 不符或下载失败时抛出。 */
    suspend fun download(context: Context, url: String, sha256: String, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "update").apply { mkdirs() }
            val file = File(dir, "update.apk")
            val digest = MessageDigest.getInstance("SHA-256")
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("空响应")
                val total = body.contentLength()
                var read = 0L
                var lastPercent = -1
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            read += n
                            val percent = if (total > 0) (read * 100 / total).toInt() else 0
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
            }
            onProgress(100)
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(sha256.trim(), ignoreCase = true)) {
                file.delete()
                throw IOException("安装包校验失败")
            }
            file
        }
}
