/*
 * Non-digits are dropped before the 11-digit cut, so pasting "138-1234-5678" stores "13812345678".
 */
package top.gartenor.app.auth

import androidx.compose.runtime.MutableState

/** 密码登录页的手机号输入：只保留数字，最多 11 位。 */
internal class PasswordPhoneInput(
    private val phone: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        val digits = value.filter { it.isDigit() }
        phone.value = digits.take(11)
    }
}
