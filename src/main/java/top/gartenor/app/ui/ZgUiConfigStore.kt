/*
 * Holds the active UI config as Compose state and keeps it in step with a cached and a remote
 * signed envelope. load runs at most once: it reads the cached envelope from app files, passes it
 * through openEnvelope, parse and the minAppVersion gate, and only then replaces the default.
 * fetch follows the same checks over HTTP on an IO coroutine, writes the raw envelope to the
 * cache, and can apply the result at once. resetToDefault deletes the cache and restores the
 * built-in default. The cache holds the envelope rather than the payload, so the signature is
 * checked again on every load.
 */
package top.gartenor.app.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import top.gartenor.app.BuildConfig

/**
 * 禁锢之国 UI 配置 运行时单例 + 拉取落盘。
 *
 * - [config] 是 Compose 可观察状态；界面直接读它，远程下发后自动重组换皮。
 * - [load] 启动时读落盘缓存（验签 + 解析通过才用，否则保持内置默认）。
 * - [fetch] 后台拉取 + 验签 + 解析；通过且 applyNow 时直接写进 [config] 立即重组。
 * - 任意环节失败保持当前配置不变。
 */
object ZgUiConfigStore {

    /**
     * The file holds the signed envelope verbatim, so load can verify it again.
     */
    private const val CACHE_FILE = "zg-ui-config.cache.json"
    // The JVM property zg.ui.config.url points it elsewhere (the stand-in in stubs/).
    private val CONFIG_URL = System.getProperty("zg.ui.config.url") ?: "https://ui-config.example/ui/config.json"
    private const val TAG = "ZgUiConfig"

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope for later ones, and
     * Dispatchers.IO hosts the blocking execute and file write.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The client is built on the first fetch. With these timeouts, a slow server fails within
     * seconds and the current config stays in place.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()
    }

    /** 当前生效配置（Compose 可观察）。 */
    var config: ZgUiConfig by mutableStateOf(ZgUiConfig.DEFAULT)
        private set

    /** 当前配置来源描述，便于调试/提示。 */
    var source: String by mutableStateOf("内置默认")
        private set

    /** 最近一次后台拉取失败的原因；成功时为 null。 */
    var lastError: String? by mutableStateOf(null)
        private set

    /**
     * The flag is set before the file is read, so a failed or missing cache is not retried on
     * later calls.
     */
    private var loaded = false

    /** 启动时调用：读落盘并解析（通过才用）。同步执行，只生效一次。 */
    fun load(context: Context) {
        if (loaded) return
        loaded = true
        runCatching {
            val file = File(context.filesDir, CACHE_FILE)
            // Because runCatching is inline, these returns leave load directly and keep the
            // current config.
            if (!file.isFile) return
            val payload = ZgUiConfigCodec.openEnvelope(file.readText()) ?: return
            val parsed = ZgUiConfigCodec.parse(payload) ?: return
            // 不兼容的硬升级：App 版本低于门槛直接不用，保持内置默认
            if (parsed.minAppVersion > BuildConfig.VERSION_CODE) return
            config = parsed
            source = "缓存 v${parsed.version}"
        }.onFailure { Log.w(TAG, "读取界面配置缓存失败：${it.message}") }
    }

    /**
     * 后台拉取远程配置：验签通过 + 解析成功 + 版本门槛合格才落盘；
     * [applyNow] 为 true 时同时写入 [config]，Compose 自动重组换皮；结果仅用 [onDone] 轻提示。
     *
     * @param applyNow 为 true 时即刻生效，否则仅落盘，下次启动生效。
     */
    fun fetch(context: Context, applyNow: Boolean = true, onDone: ((String) -> Unit)? = null) {
        // fetch returns at once, and onDone is invoked on an IO thread, not on the caller's
        // thread.
        scope.launch {
            runCatching {
                val req = Request.Builder().url(CONFIG_URL).build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                    val envText = resp.body?.string().orEmpty()
                    val payload = ZgUiConfigCodec.openEnvelope(envText)
                        ?: throw IllegalStateException("签名校验失败")
                    val parsed = ZgUiConfigCodec.parse(payload)
                        ?: throw IllegalStateException("配置格式非法")
                    // A config that needs a newer app is neither cached nor applied, and lastError
                    // is left as it was.
                    if (parsed.minAppVersion > BuildConfig.VERSION_CODE) {
                        onDone?.invoke("该配置需要更高版本 App")
                        return@runCatching
                    }
                    // The cache is written only after verification, parsing and the version gate
                    // all pass, and it receives the raw envelope text.
                    File(context.filesDir, CACHE_FILE).writeText(envText)
                    lastError = null
                    if (applyNow) {
                        config = parsed
                        source = "公网 v${parsed.version}"
                        onDone?.invoke("已更新并生效（v${parsed.version}）")
                    } else if (parsed.version > config.version) {
                        onDone?.invoke("已获取新配置（v${parsed.version}），下次启动生效")
                    } else {
                        onDone?.invoke("已是最新配置")
                    }
                }
            }.onFailure { e ->
                lastError = e.message
                Log.w(TAG, "拉取界面配置失败：${e.message}")
                // The failure text passed to onDone includes the exception message.
                onDone?.invoke("拉取失败：${e.message}")
            }
        }
    }

    /** 清除缓存，回到内置默认。 */
    fun resetToDefault(context: Context) {
        // A failed delete is ignored, and the in-memory state is reset anyway.
        runCatching { File(context.filesDir, CACHE_FILE).delete() }
        config = ZgUiConfig.DEFAULT
        source = "内置默认"
        lastError = null
    }
}
