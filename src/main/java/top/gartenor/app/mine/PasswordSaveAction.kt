/*
 * Submits a password change in a coroutine: the busy flag goes up, the old and new passwords are
 * passed unchanged to the auth manager, and on success a confirmation hint is set and the password
 * dialog closes.
 */
package top.gartenor.app.mine

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.gartenor.app.auth.ZgAuthManager

private class PasswordSaveAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val manager: ZgAuthManager,
    private val old: MutableState<String>,
    private val fresh: MutableState<String>,
    private val hint: MutableState<String>,
    private val passwordDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            val r =
                runCatching {
                    manager.changePassword(old.value, fresh.value)
                }
            if (r.isSuccess) {
                hint.value = "密码已修改"
                passwordDialog.value = false
            }
            // On failure the hint shows the exception message, or a fallback text when it is null;
            // busy is cleared after either outcome.
            r.exceptionOrNull()?.let { hint.value = it.message ?: "修改失败" }
            busy.value = false
        }
    }
}
