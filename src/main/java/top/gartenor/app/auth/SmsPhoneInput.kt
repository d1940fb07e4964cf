/*
 * Digits are kept and cut to eleven, so "139 0000 0000" is stored as "13900000000".
 */
package top.gartenor.app.auth

import androidx.compose.runtime.MutableState

/** 短信登录页的手机号输入：只保留数字，最多 11 位。 */
internal class SmsPhoneInput(
    private val phone: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        val digits = value.filter { it.isDigit() }
        phone.value = digits.take(11)
    }
}
