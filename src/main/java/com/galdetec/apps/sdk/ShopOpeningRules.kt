/*
 * Pure admission checks for shop applications. checkApply sends personal applications to a
 * real-name check, and business ones to license-image and credit-code checks. decide wraps a
 * failed check in Rejected; otherwise it asks the shop review gate whether the result is Passed or
 * Waiting. deriveDisplayName works independently of these checks.
 */
package com.galdetec.apps.sdk

/**
 * 开店准入 — 纯函数。
 */
object ShopOpeningRules {

    // ── 企业信用代码校验 ──

    private val CREDIT_CODE_RE = Regex("^[0-9A-HJ-NPQRTUWXY]{18}$")

    /**
     * Checks run in order, so a blank code reports as missing before length is tested; an
     * 18-character code containing I, O, S, V, Z or lowercase letters fails only the regex.
     */
    fun checkCreditCode(code: String): WhaleGoodsResult<Unit> = when {
        code.isBlank() -> whaleErr(WhaleGoodsError.INVALID_FIELD, "license.creditCode", "缺少统一社会信用代码")
        code.length != 18 -> whaleErr(WhaleGoodsError.INVALID_FIELD, "license.creditCode", "信用代码必须是 18 位")
        !CREDIT_CODE_RE.matches(code) -> whaleErr(WhaleGoodsError.INVALID_FIELD, "license.creditCode", "信用代码含非法字符（不允许 I/O/S/V/Z）")
        else -> checkOk()
    }

    // ── 个人 / 企业准入 ──

    fun checkPersonal(apply: ShopApply): WhaleGoodsResult<Unit> =
        if (apply.realNameStatus != "verified")
            /**
             * Only the exact string "verified" passes, and a blank status appears as none in the
             * message.
             */
            whaleErr(WhaleGoodsError.INVALID_FIELD, "realNameStatus",
                "个人开店需先完成实名认证（当前 ${apply.realNameStatus.ifBlank { "none" }}）")
        else checkOk()

    fun checkBusiness(apply: ShopApply): WhaleGoodsResult<Unit> {
        val license = apply.license
            ?: return whaleErr(WhaleGoodsError.INVALID_FIELD, "license", "企业开店必须上传营业执照照片")
        if (license.images.isEmpty())
            return whaleErr(WhaleGoodsError.INVALID_FIELD, "license.images", "请上传营业执照照片")
        // A blank credit code is accepted as is; only a non-blank one goes through
        // checkCreditCode.
        if (license.creditCode.isNotBlank())
            return checkCreditCode(license.creditCode)
        return checkOk()
    }

    fun checkApply(apply: ShopApply): WhaleGoodsResult<Unit> =
        if (apply.subject == ShopSubject.PERSONAL) checkPersonal(apply) else checkBusiness(apply)

    // ── 决策 ──

    sealed interface OpeningDecision {
        data class Rejected(val check: WhaleGoodsResult<Unit>) : OpeningDecision
        data object Waiting : OpeningDecision
        data object Passed : OpeningDecision
    }

    /**
     * A failed check returns early, so gates.shop is consulted only for applications that pass
     * checkApply.
     */
    fun decide(apply: ShopApply, gates: WhaleGoodsGates = WhaleGoodsGates.ALL_AUTO): OpeningDecision {
        val check = checkApply(apply)
        if (check.isErr()) return OpeningDecision.Rejected(check)
        return when (reviewDecision(gates.shop)) {
            GateDecision.Auto -> OpeningDecision.Passed
            is GateDecision.Waiting -> OpeningDecision.Waiting
        }
    }

    // ── 店名派生 ──

    fun deriveDisplayName(apply: ShopApply): String {
        val raw = when (apply.subject) {
            ShopSubject.PERSONAL -> apply.displayNameHint.ifBlank { "我的小店" }
            // Business names prefer the license legal name and fall back to the hint, which may
            // still be blank.
            ShopSubject.BUSINESS -> apply.license?.legalName?.takeIf { it.isNotBlank() }
                ?: apply.displayNameHint
        }
        val trimmed = raw.trim().ifBlank { "我的小店" }
        // Blank or whitespace-only names fall back to the default; a 25-character name keeps its
        // first 20 characters.
        return if (trimmed.length > 20) trimmed.take(20) else trimmed
    }
}
