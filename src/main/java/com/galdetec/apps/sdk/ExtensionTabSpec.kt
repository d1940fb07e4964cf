/*
 * Describes one tab by its id, label and icon string.
 */
package com.galdetec.apps.sdk

data class ExtensionTabSpec(
    val id: String,
    val label: String,
    val icon: String,
)
