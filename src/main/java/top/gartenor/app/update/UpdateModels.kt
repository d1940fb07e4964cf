package top.gartenor.app.update

import android.content.Context
import android.os.Build
import kotlinx.coroutines.flow.MutableSharedFlow

/** 一个 Android 版本发布：versionCode 低于 [minVersionCode] 的安装版本必须更新。 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val minVersionCode: Long,
    val url: String,
    val sha256: String,
    val changelog: String,
)

/** 更新界面状态：[progress] 为下载进度 0–100。 */
data class UpdateUiState(
    val info: UpdateInfo? = null,
    val showUpdateDialog: Boolean = false,
    val forceUpdate: Boolean = false,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val message: String? = null,
)

/** 一次性事件，交给页面处理。 */
sealed interface UpdateEvent {
    data object NeedInstallPermission : UpdateEvent
    data class Toast(val text: String) : UpdateEvent
    data object UpToDate : UpdateEvent
    data class CheckError(val silent: Boolean) : UpdateEvent
    data class DownloadFailed(val silent: Boolean) : UpdateEvent
}

/** 推送到应用的新版本（如推送消息），[ZgUpdateViewModel] 订阅。 */
object ZgReleaseBus {
    val releases = MutableSharedFlow<UpdateInfo>(extraBufferCapacity = 8)
}

/** 已安装包的 versionCode。 */
fun currentVersionCode(context: Context): Long {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    @Suppress("DEPRECATION")
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
}

/** 已安装包的 versionName。 */
fun currentVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
