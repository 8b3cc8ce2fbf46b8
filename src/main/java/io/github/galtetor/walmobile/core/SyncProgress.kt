/*
 * Holds sync progress as a phase label plus chats done out of total, and is serializable.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds even when any of them is missing.
 */
@Serializable
data class SyncProgress(
    val phase: String = "history",
    val chatsDone: Int = 0,
    val chatsTotal: Int = 0,
)
