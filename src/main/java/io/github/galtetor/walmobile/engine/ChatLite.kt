package io.github.galtetor.walmobile.engine

import kotlinx.serialization.Serializable

/** Lean chat row. */
@Serializable
data class ChatLite(
    val id: String = "",
    val name: String? = null,
    val timestamp: Long? = null,
    val archived: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
)
