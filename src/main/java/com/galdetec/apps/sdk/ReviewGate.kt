/*
 * Two review modes, AUTO and MANUAL, as a plain enum.
 */
package com.galdetec.apps.sdk

enum class ReviewGate {
    AUTO,
    MANUAL,
}
