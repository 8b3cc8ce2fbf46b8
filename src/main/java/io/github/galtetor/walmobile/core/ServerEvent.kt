/*
 * Models the events a server pushes, as one sealed hierarchy that kotlinx.serialization decodes
 * polymorphically, choosing each subclass by the SerialName string carried in the class
 * discriminator field.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ServerEvent {
    @Serializable
    @SerialName("wa_state")
    data class WaStateChanged(
        val status: WaStatus,
    ) : ServerEvent()

    /**
     * The payload may omit sync, leaving it null.
     */
    @Serializable
    @SerialName("sync_progress")
    data class SyncProgressChanged(
        val sync: SyncProgress? = null,
    ) : ServerEvent()

    @Serializable
    @SerialName("chat_update")
    data class ChatUpdate(
        val chatId: String,
    ) : ServerEvent()

    @Serializable
    @SerialName("message")
    data class NewMessage(
        val chatId: String,
        val messageId: String,
    ) : ServerEvent()

    /**
     * A missing reason decodes as an empty string.
     */
    @Serializable
    @SerialName("message_update")
    data class MessageUpdate(
        val chatId: String,
        val messageId: String,
        val reason: String = "",
    ) : ServerEvent()

    /**
     * Carries no fields, so only the discriminator identifies it.
     */
    @Serializable
    @SerialName("session_revoked")
    data object SessionRevoked : ServerEvent()
}
