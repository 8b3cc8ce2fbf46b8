package io.github.galtetor.walmobile.ui

import kotlinx.serialization.Serializable

/**
 * Navigation-Ziel für den Chat inkl. optionalem Fokus.
 */
@Serializable
data class ChatRoute(
    val chatId: String,
    val focus: String? = null,
)
