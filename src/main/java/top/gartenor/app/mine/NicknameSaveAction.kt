/*
 * Saves the edited nickname in a coroutine: it raises the busy flag, then calls the auth manager
 * with the trimmed text, and on success sets a confirmation hint and closes the nickname dialog.
 */
package top.gartenor.app.mine

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.gartenor.app.auth.ZgAuthManager

private class NicknameSaveAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val manager: ZgAuthManager,
    private val value: MutableState<String>,
    private val hint: MutableState<String>,
    private val nicknameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            val r =
                runCatching {
                    manager.updateNickname(value.value.trim())
                }
            if (r.isSuccess) {
                hint.value = "昵称已更新"
                nicknameDialog.value = false
            }
            // On failure the hint shows the exception message, or a fallback text when that
            // message is null, and the dialog stays open.
            r.exceptionOrNull()?.let { hint.value = it.message ?: "修改失败" }
            busy.value = false
        }
    }
}
