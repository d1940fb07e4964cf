/*
 * Text-change callback that keeps at most the first 32 characters in the password state.
 */
package top.gartenor.app.auth

import androidx.compose.runtime.MutableState

/** 密码登录页的密码输入：最多 32 位。 */
internal class PasswordInput(
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        password.value = value.take(32)
    }
}
