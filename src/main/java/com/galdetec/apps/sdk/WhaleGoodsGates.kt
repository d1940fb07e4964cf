/*
 * Bundles four review gates (shop, license, product, content), each AUTO unless overridden.
 * fromMap builds them from a loose string map by running each key through parse. reviewDecision
 * then maps a single gate to a GateDecision.
 */
package com.galdetec.apps.sdk

/**
 * 一组审核档位。各档 **独立** 取默认 [ReviewGate.AUTO]，可逐档覆写。
 */
data class WhaleGoodsGates(
    val shop: ReviewGate = ReviewGate.AUTO,
    val license: ReviewGate = ReviewGate.AUTO,
    val product: ReviewGate = ReviewGate.AUTO,
    val content: ReviewGate = ReviewGate.AUTO,
) {
    companion object {
        /** 全自动（默认）：零配置。 */
        val ALL_AUTO: WhaleGoodsGates = WhaleGoodsGates()

        /**
         * 从 raw map 安全解析。
         * 键缺失 / 值非 "manual"（大小写、首尾空白不敏感）→ AUTO；"manual" → MANUAL。
         * **永不抛错**。
         */
        fun fromMap(raw: Map<String, String?>): WhaleGoodsGates {
            return WhaleGoodsGates(
                shop = parse(raw["shop"]),
                license = parse(raw["license"]),
                product = parse(raw["product"]),
                content = parse(raw["content"]),
            )
        }

        /**
         * Null, missing or any other text yields AUTO. For example, " MANUAL " trims and
         * lowercases to "manual" and yields MANUAL.
         */
        private fun parse(value: String?): ReviewGate =
            if (value?.trim()?.lowercase() == "manual") ReviewGate.MANUAL else ReviewGate.AUTO
    }
}

/**
 * gate → [GateDecision]。**AUTO → Auto、MANUAL → Waiting**。
 */
fun reviewDecision(gate: ReviewGate): GateDecision =
    if (gate == ReviewGate.MANUAL) GateDecision.Waiting(gate) else GateDecision.Auto
