/*
 * Defines the serializable shape of a logged message and its parts, as the screens read them. The
 * file-level serializers make every MessageType and MediaStatus field encode under its stored
 * snake_case name, matching the database and the page. Optional parts are nullable or default to
 * empty lists, so JSON for a message may leave any of them out; a plain message needs only id,
 * chatId and ts. Reactions, quotes, media, locations, polls and contact cards are nested values
 * held in the message itself, so one decode yields everything a message row shows.
 */
@file:UseSerializers(MessageTypeSerializer::class, MediaStatusSerializer::class)

package io.github.galtetor.walmobile.core

import io.github.galtetor.walmobile.core.wa.SystemInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * A logged message as the screens show it, its sealed fields opened. Times are epoch
 * milliseconds. [text] is the body or the caption; [mentions] are the JIDs it mentions.
 * [deletedAt] and [deletedBy] ("sender" or "admin") mark a message deleted for everyone,
 * [deletedForMeAt] one deleted only on the own devices; the logged copy stays in both cases.
 */
@Serializable
data class Message(
    val id: String,
    val chatId: String,
    val ts: Long,
    val fromMe: Boolean = false,
    val senderId: String? = null,
    val senderName: String? = null,
    val type: MessageType = MessageType.Chat,
    val text: String? = null,
    val quoted: QuotedMessage? = null,
    val mentions: List<String> = emptyList(),
    val media: MediaInfo? = null,
    val location: LocationInfo? = null,
    val poll: PollInfo? = null,
    val vcards: List<VcardInfo> = emptyList(),
    val call: CallLogInfo? = null,
    val system: SystemInfo? = null,
    val isStatus: Boolean = false,
    val forwarded: Boolean = false,
    val ack: Int? = null,
    val editedAt: Long? = null,
    val deletedAt: Long? = null,
    val deletedBy: String? = null,
    val deletedForMeAt: Long? = null,
    val reactions: List<Reaction> = emptyList(),
)

/**
 * The message a reply quotes: [id] is the quoted message's id when it is known (for jumping to
 * it), [text] its text or caption.
 */
@Serializable
data class QuotedMessage(
    val id: String? = null,
    val fromMe: Boolean = false,
    val senderName: String? = null,
    val text: String? = null,
    val type: MessageType = MessageType.Unknown,
)

/**
 * The media of a message: its download [status], what the page told of it, [thumb] a data: URL
 * of the inline preview, and [url] (walm://media/{id}) once the file is stored.
 */
@Serializable
data class MediaInfo(
    val status: MediaStatus = MediaStatus.None,
    val mime: String? = null,
    val filename: String? = null,
    val size: Long? = null,
    val width: Double? = null,
    val height: Double? = null,
    val durationSec: Double? = null,
    val thumb: String? = null,
    val url: String? = null,
)

/** A reaction to a message by [senderId] (or the own account when [fromMe]). */
@Serializable
data class Reaction(
    val emoji: String,
    val senderId: String,
    val senderName: String? = null,
    val fromMe: Boolean = false,
    val ts: Long,
)

/** A shared location; [name] and [address] come from the first two lines of the page's "loc". */
@Serializable
data class LocationInfo(
    val lat: Double,
    val lng: Double,
    val name: String? = null,
    val address: String? = null,
    val url: String? = null,
)

/** A poll: its question, its options, and whether several options may be chosen. */
@Serializable
data class PollInfo(
    val name: String,
    val options: List<PollOption> = emptyList(),
    val multiSelect: Boolean = false,
)

/**
 * A poll option holds only its label. PollInfo.options keeps the options in the order they are
 * given, and this type carries no vote counts.
 */
@Serializable
data class PollOption(
    val name: String,
)

/** A shared contact card: its display name and the vCard text. */
@Serializable
data class VcardInfo(
    val name: String? = null,
    val vcard: String = "",
)
