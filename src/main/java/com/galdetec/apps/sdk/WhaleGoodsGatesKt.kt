@file:JvmName("WhaleGoodsGatesKt")

package com.galdetec.apps.sdk

/**
 * gate → [GateDecision]。**AUTO → Auto、MANUAL → Waiting**。
 */
fun reviewDecision(gate: ReviewGate): GateDecision =
    if (gate == ReviewGate.MANUAL) GateDecision.Waiting(gate) else GateDecision.Auto
