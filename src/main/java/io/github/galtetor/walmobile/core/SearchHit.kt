package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

/** Search result — a [Message] together with its [ChatRef]. */
@Serializable
data class SearchHit(
    val chat: ChatRef,
    val message: Message,
)
