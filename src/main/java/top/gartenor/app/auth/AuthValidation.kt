/*
 * Validators return null for valid input, or otherwise the error message to show the user.
 */
package top.gartenor.app.auth

/**
 * 表单校验。
 */
object AuthValidation {
    private val PHONE = Regex("^1[3-9]\\d{9}$")
    private val HAS_LETTER = Regex("[A-Za-z]")
    private val HAS_DIGIT = Regex("\\d")

    /** 合法返回 null，否则返回错误提示。 */
    fun phoneError(phone: String): String? =
        if (PHONE.matches(phone)) null else "请输入正确的手机号"

    fun passwordError(password: String): String? = when {
        // Length is checked first, so "abc123" gets the length message even though it has a letter
        // and a digit.
        password.length !in 8..32 -> "密码长度需为 8-32 位"
        !HAS_LETTER.containsMatchIn(password) || !HAS_DIGIT.containsMatchIn(password) ->
            "密码需同时包含字母和数字"
        else -> null
    }
}
