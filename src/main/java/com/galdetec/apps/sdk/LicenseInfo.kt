package com.galdetec.apps.sdk

/** 营业执照信息。 */
data class LicenseInfo(
    val creditCode: String,
    val images: List<String> = emptyList(),
    val legalName: String = "",
) {
    /** 脱敏后的统一社会信用代码：长度不超过 8 时原样返回，否则仅前 4 + 后 4 位可见，中间替换为 4 个 *。 */
    val masked: String
        get() = if (creditCode.length <= 8) creditCode
        else creditCode.take(4) + "****" + creditCode.takeLast(4)
}
