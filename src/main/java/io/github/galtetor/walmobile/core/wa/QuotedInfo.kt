/*
 * Holds serializable data about a quoted message, with MessageTypeSerializer set for the whole
 * file so the type field is encoded through it.
 */
@file:UseSerializers(MessageTypeSerializer::class)

package io.github.galtetor.walmobile.core.wa

import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.core.MessageTypeSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * Every field has a default, so missing keys decode to null strings and MessageType.Unknown.
 */
@Serializable
data class QuotedInfo(
    val stanzaId: String? = null,
    val participant: String? = null,
    val type: MessageType = MessageType.Unknown,
    val text: String? = null,
)
