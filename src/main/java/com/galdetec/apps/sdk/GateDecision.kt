/*
 * A decision is either Auto or Waiting on a given ReviewGate.
 */
package com.galdetec.apps.sdk

sealed interface GateDecision {
    data object Auto : GateDecision
    data class Waiting(val gate: ReviewGate) : GateDecision
}
