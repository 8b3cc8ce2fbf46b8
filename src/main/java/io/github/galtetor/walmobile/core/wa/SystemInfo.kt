/*
 * Serializable record whose fields all have defaults, so any may be missing when decoded.
 */
package io.github.galtetor.walmobile.core.wa

import kotlinx.serialization.Serializable

/**
 * Recipients default to an empty list, while templateParams defaults to null.
 */
@Serializable
data class SystemInfo(
    val subtype: String? = null,
    val author: String? = null,
    val recipients: List<String> = emptyList(),
    val text: String? = null,
    val templateParams: List<String>? = null
)
