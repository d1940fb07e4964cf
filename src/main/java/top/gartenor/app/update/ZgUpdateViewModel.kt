/*
 * Runs the app-update flow for the UI. It holds an observable UpdateUiState, sends one-shot events
 * through a buffered channel, and keeps the last check time and snooze data in SharedPreferences.
 * A release can arrive three ways: pushed on ZgReleaseBus, found by a silent auto check (a delayed
 * cold-start check, then on foreground when due), or found by a manual check. Each path asks
 * ZgUpdatePolicy whether the release is forced and whether to show the dialog. installClicked
 * downloads the APK with progress updates, then hands it to ZgUpdateInstaller.
 */
package top.gartenor.app.update

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** 更新控制：静默检测 + Dialog 状态 + 下载安装 */
class ZgUpdateViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Each change replaces the whole snapshot through copy, and only this class can assign it.
     */
    var state by mutableStateOf(UpdateUiState())
        private set

    /**
     * trySend succeeds while the buffer has room, even with no collector, and receiveAsFlow gives
     * each event to a single collector.
     */
    private val eventChannel = Channel<UpdateEvent>(Channel.BUFFERED)
    val events = eventChannel.receiveAsFlow()

    private val prefs = app.getSharedPreferences("jbc_update_state", Context.MODE_PRIVATE)
    /**
     * Stops silent checks from overlapping; it is separate from state.checking, which only the
     * manual check sets.
     */
    private var autoChecking = false
    private var coldStartCheck: Job? = null

    init {
        viewModelScope.launch {
            ZgReleaseBus.releases.collect { info -> onRemoteRelease(info) }
        }
        // The job is kept so onForegroundResumed can stand aside while this first check is waiting
        // or running; force skips the due-time test.
        coldStartCheck = viewModelScope.launch {
            delay(COLD_START_DELAY_MS)
            autoCheck(getApplication(), force = true)
        }
    }

    private fun onRemoteRelease(info: UpdateInfo) {
        val current = currentVersionCode(getApplication())
        // Releases no newer than the installed build are dropped; for example, versionCode 41 with
        // 41 installed does nothing.
        if (info.versionCode <= current) return
        resetSnoozeIfNewVersion(info)
        val forced = ZgUpdatePolicy.isForced(info.versionCode, info.minVersionCode, current)
        // A forced release shows the dialog whatever the snooze state is.
        val show = forced || ZgUpdatePolicy.shouldAutoPrompt(
            System.currentTimeMillis(),
            prefs.getLong(KEY_SNOOZE_UNTIL, 0L),
            prefs.getInt(KEY_SNOOZE_COUNT, 0),
        )
        state = state.copy(info = info, showUpdateDialog = show, forceUpdate = forced)
    }

    private suspend fun autoCheck(context: Context, force: Boolean = false) {
        // Returns at once if a silent check, a manual check or a download is already in progress.
        if (autoChecking || state.checking || state.downloading) return
        val now = System.currentTimeMillis()
        if (!force && !ZgUpdatePolicy.isAutoCheckDue(now, prefs.getLong(KEY_LAST_CHECK_AT, 0L))) return
        autoChecking = true
        try {
            val info = ZgUpdateService.check(context)
            // The timestamp is written only after the service call returns, so a thrown error
            // keeps the old value.
            prefs.edit().putLong(KEY_LAST_CHECK_AT, now).apply()
            if (info != null) {
                resetSnoozeIfNewVersion(info)
                val forced = ZgUpdatePolicy.isForced(info.versionCode, info.minVersionCode, currentVersionCode(context))
                val show = forced || ZgUpdatePolicy.shouldAutoPrompt(
                    now, prefs.getLong(KEY_SNOOZE_UNTIL, 0L), prefs.getInt(KEY_SNOOZE_COUNT, 0),
                )
                state = state.copy(info = info, showUpdateDialog = show, forceUpdate = forced)
            } else if (state.info != null) {
                // A null result clears a release found earlier and hides its dialog.
                state = state.copy(info = null, showUpdateDialog = false)
            }
        } catch (_: Throwable) {
            // 静默失败
        } finally {
            autoChecking = false
        }
    }

    /** 回到前台：到期则静默检查（冷启动那次由延时检查负责）。 */
    fun onForegroundResumed() {
        if (coldStartCheck?.isActive == true) return
        viewModelScope.launch { autoCheck(getApplication()) }
    }

    /** 手动检查更新 */
    fun check(context: Context) {
        if (state.checking || state.downloading) return
        state = state.copy(checking = true, message = null)
        viewModelScope.launch {
            try {
                val info = ZgUpdateService.check(context)
                val forced = info != null &&
                    ZgUpdatePolicy.isForced(info.versionCode, info.minVersionCode, currentVersionCode(context))
                // Unlike the silent paths, a manual check shows any release it finds and ignores
                // the snooze.
                state = state.copy(checking = false, info = info, showUpdateDialog = info != null, forceUpdate = forced)
                if (info == null) state = state.copy(message = "已是最新版本（v${currentVersionName(context)}）")
                else resetSnoozeIfNewVersion(info)
            } catch (e: Throwable) {
                state = state.copy(checking = false, message = "检查更新失败：${e.message}")
            }
        }
    }

    /** 重新打开更新 Dialog */
    fun showExistingUpdate() {
        if (state.info == null) return
        state = state.copy(showUpdateDialog = true)
    }

    fun clearMessage() {
        if (state.message == null) return
        state = state.copy(message = null)
    }

    fun snooze() {
        // A forced update cannot be snoozed.
        if (state.forceUpdate) return
        val now = System.currentTimeMillis()
        // The count goes up by one with each snooze and is read by shouldAutoPrompt on later
        // checks.
        val count = prefs.getInt(KEY_SNOOZE_COUNT, 0) + 1
        prefs.edit()
            .putLong(KEY_SNOOZE_UNTIL, ZgUpdatePolicy.nextSnoozeUntil(now))
            .putInt(KEY_SNOOZE_COUNT, count)
            .apply()
        state = state.copy(showUpdateDialog = false)
    }

    fun installClicked(context: Context) {
        val info = state.info ?: return
        // Permission is checked before anything else; the event lets the UI ask for it instead of
        // starting a download.
        if (!ZgUpdateInstaller.canInstall(context)) {
            eventChannel.trySend(UpdateEvent.NeedInstallPermission)
            return
        }
        if (state.downloading) return
        viewModelScope.launch {
            state = state.copy(downloading = true, progress = 0)
            try {
                val apk = ZgUpdateService.download(context, info.url, info.sha256) { p ->
                    state = state.copy(progress = p)
                }
                // info is cleared before install so the dialog does not come back for this
                // release.
                state = state.copy(downloading = false, showUpdateDialog = false, info = null)
                ZgUpdateInstaller.install(context, apk)
            } catch (e: Throwable) {
                // info is kept on failure, so the user can press install again.
                state = state.copy(downloading = false)
                eventChannel.trySend(UpdateEvent.Toast("下载失败：${e.message}"))
            }
        }
    }

    private fun resetSnoozeIfNewVersion(info: UpdateInfo) {
        // Snooze data belongs to one version code. A different version resets the snooze end and
        // count to zero, so snoozes of an older release cannot hold back a prompt for a new one.
        if (prefs.getLong(KEY_SNOOZE_VERSION, 0L) == info.versionCode) return
        prefs.edit()
            .putLong(KEY_SNOOZE_VERSION, info.versionCode)
            .putLong(KEY_SNOOZE_UNTIL, 0L)
            .putInt(KEY_SNOOZE_COUNT, 0)
            .apply()
    }

    private companion object {
        const val KEY_LAST_CHECK_AT = "last_auto_check_at"
        const val KEY_SNOOZE_UNTIL = "snooze_until"
        const val KEY_SNOOZE_COUNT = "snooze_count"
        const val KEY_SNOOZE_VERSION = "snooze_version"
        /**
         * Wait before the cold-start check, 3 000 ms.
         */
        const val COLD_START_DELAY_MS = 3_000L
    }
}
