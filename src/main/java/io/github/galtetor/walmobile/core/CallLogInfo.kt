package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

/**
 * Summary of a call: whether it was a video call, its `outcome` and its duration in seconds.
 */
@Serializable
data class CallLogInfo(
    val video: Boolean = false,
    val outcome: String? = null,
    val durationSec: Double? = null,
)
