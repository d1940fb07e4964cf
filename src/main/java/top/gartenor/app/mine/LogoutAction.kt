/*
 * Logs the user out through the auth manager, and only after that call returns hides the logout
 * dialog by clearing its flag.
 */
package top.gartenor.app.mine

import androidx.compose.runtime.MutableState
import top.gartenor.app.auth.ZgAuthManager

private class LogoutAction(
    private val manager: ZgAuthManager,
    private val logoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        manager.logout()
        logoutDialog.value = false
    }
}
