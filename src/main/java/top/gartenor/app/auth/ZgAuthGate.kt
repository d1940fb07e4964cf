/*
 * On each composition, shows the login flow while authManager.user is null and content otherwise;
 * onExit is the flow's close handler.
 */
package top.gartenor.app.auth

import androidx.compose.runtime.Composable

/**
 * 登录态门禁。未登录时不渲染 [content]，改为显示登录流程。
 */
@Composable
fun ZgAuthGate(
    authManager: ZgAuthManager,
    onExit: () -> Unit,
    onLoggedIn: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    if (authManager.user == null) {
        ZgAuthFlow(onClose = onExit, onLoggedIn = onLoggedIn)
    } else {
        content()
    }
}
