/*
 * Holds a signed-in user's profile and real-name verification state, converts it to and from JSON
 * with snake_case keys, and derives masked phone and name strings for display.
 */
package top.gartenor.app.auth

import org.json.JSONObject

/**
 * 登录用户。
 *
 * realnameStatus 取值：
 *   - "none"      未提交
 *   - "pending"   已提交，待审核
 *   - "verified"  已认证
 */
data class ZgUser(
    val id: String,
    val phone: String,
    val nickname: String,
    val realnameStatus: String = STATUS_NONE,
    val realName: String? = null,
    val idTail: String? = null,
    val realnameSubmittedAt: Long? = null
) {
    /**
     * An 11-character phone such as "13812345678" keeps its first three and last four characters
     * and becomes "138****5678"; a phone of any other length is returned unmasked.
     */
    val maskedPhone: String
        get() = if (phone.length == 11) "${phone.substring(0, 3)}****${phone.substring(7)}" else phone

    /** 姓名脱敏，只展示首字 */
    val maskedRealName: String
        get() = realName.orEmpty().let { if (it.isNotEmpty()) "${it.substring(0, 1)}*" else "" }

    /**
     * Null fields are written as JSONObject.NULL, so every key is present in the output, and
     * fromJson reads those nulls back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("phone", phone)
        .put("nickname", nickname)
        .put("realname_status", realnameStatus)
        .put("real_name", realName ?: JSONObject.NULL)
        .put("id_tail", idTail ?: JSONObject.NULL)
        .put("realname_submitted_at", realnameSubmittedAt ?: JSONObject.NULL)

    companion object {
        const val STATUS_NONE = "none"
        const val STATUS_PENDING = "pending"
        const val STATUS_VERIFIED = "verified"

        // A missing or empty status falls back to "none". A JSON null read with optString comes
        // back as the text "null", so that text is dropped like an empty value. The timestamp is
        // null when its key is missing or null.
        fun fromJson(o: JSONObject): ZgUser = ZgUser(
            id = o.optString("id"),
            phone = o.optString("phone"),
            nickname = o.optString("nickname"),
            realnameStatus = o.optString("realname_status").ifEmpty { STATUS_NONE },
            realName = o.optString("real_name").takeIf { it.isNotEmpty() && it != "null" },
            idTail = o.optString("id_tail").takeIf { it.isNotEmpty() && it != "null" },
            realnameSubmittedAt = if (o.isNull("realname_submitted_at")) null
                else o.optLong("realname_submitted_at")
        )
    }
}
