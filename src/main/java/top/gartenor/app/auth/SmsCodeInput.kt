/*
 * Filters out non-digits, then keeps six, so pasting "code: 1234567" stores "123456".
 */
package top.gartenor.app.auth

import androidx.compose.runtime.MutableState

/** 短信登录页的验证码输入：只保留数字，最多 6 位。 */
internal class SmsCodeInput(
    private val code: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        val digits = value.filter { it.isDigit() }
        code.value = digits.take(6)
    }
}
