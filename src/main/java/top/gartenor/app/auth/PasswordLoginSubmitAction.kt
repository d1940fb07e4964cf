/*
 * Holds the password screen's state holders, coroutine scope, manager and callback, and on invoke
 * passes them all unchanged to passwordLoginSubmit, so the submit button can take one no-argument
 * callback instead of a lambda that captures them.
 */
package top.gartenor.app.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 密码登录页的提交按钮动作。 */
internal class PasswordLoginSubmitAction(
    private val scope: CoroutineScope,
    private val phone: MutableState<String>,
    private val error: MutableState<String>,
    private val password: MutableState<String>,
    private val manager: ZgAuthManager,
    private val onLoggedIn: () -> Unit,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        passwordLoginSubmit(
            scope = scope,
            phone = phone,
            error = error,
            password = password,
            manager = manager,
            onLoggedIn = onLoggedIn,
            loading = loading,
        )
    }
}
