/*
 * Holds one row of the messages table, with one property per column plus the SQLite rowid.
 */
package io.github.galtetor.walmobile.store

/**
 * Integer flag columns appear as Booleans and nullable columns as nullable types; as a data class,
 * equals and hashCode compare the ByteArray fields by reference, not content.
 */
data class MessageRow(
    val rowid: Long,
    val id: String,
    val chatId: String,
    val senderId: String?,
    val fromMe: Boolean,
    val ts: Long,
    val type: String,
    val bodyEnc: ByteArray?,
    val metaEnc: ByteArray?,
    val thumbEnc: ByteArray?,
    val quotedId: String?,
    val mediaId: Long?,
    val mediaStatus: String,
    val mediaAttempts: Int,
    val mediaSize: Long?,
    val mediaW: Double?,
    val mediaH: Double?,
    val mediaDuration: Double?,
    val isViewOnce: Boolean,
    val isForwarded: Boolean,
    val isStatus: Boolean,
    val ack: Int?,
    val deletedAt: Long?,
    val deletedBy: String?,
    val deletedForMeAt: Long?,
    val editedAt: Long?,
    val lastEditKey: String?,
    val source: String,
    val capturedAt: Long,
    val updatedAt: Long,
)
