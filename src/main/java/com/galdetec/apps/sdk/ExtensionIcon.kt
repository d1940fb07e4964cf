/*
 * Holds icon path strings with stroke, viewport and fill defaults.
 */
package com.galdetec.apps.sdk

data class ExtensionIcon(
    val paths: List<String>,
    val strokeWidth: Float = 2f,
    val viewportSize: Float = 24f,
    val filled: Boolean = false,
)
