/*
 * Enumerates three parties: buyer, seller and system.
 */
package com.galdetec.apps.sdk

enum class Actor {
    BUYER,
    SELLER,
    SYSTEM,
}
