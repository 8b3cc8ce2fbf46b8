/*
 * Holds one chat message as flat values, keeping the type both as MessageType and raw string, with
 * optional MediaFacts for media.
 */
package io.github.galtetor.walmobile.core.wa

import io.github.galtetor.walmobile.core.MessageType

/**
 * Generated equality compares every field, so two mappings differ if any flag differs.
 */
data class MappedMessage(
    val id: String,
    val chatId: String,
    val senderId: String?,
    val fromMe: Boolean,
    val ts: Long,
    val type: MessageType,
    val rawType: String,
    val body: String?,
    val meta: MessageMeta?,
    val thumbBase64: String?,
    val quotedStanzaId: String?,
    val media: MediaFacts?,
    val downloadable: Boolean,
    val isViewOnce: Boolean,
    val isForwarded: Boolean,
    val isStatus: Boolean,
    val ack: Int?,
    val revoked: Boolean,
    val revokedBy: String?,
    val editKey: String?,
    val editTs: Long?,
    val notifyName: String?,
    val skip: Boolean,
)
