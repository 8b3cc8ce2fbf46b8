@file:UseSerializers(ChatKindSerializer::class)

package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/** The result of a search over all messages. */
@Serializable
data class SearchResponse(
    val hits: List<SearchHit>,
)

/** A message deleted for everyone, with its chat. */
@Serializable
data class DeletedFeedItem(
    val chat: ChatRef,
    val message: Message,
)

/** One page of the deleted-messages feed; [nextBefore] is the cursor of the next page, null at the end. */
@Serializable
data class DeletedFeedPage(
    val items: List<DeletedFeedItem>,
    val nextBefore: String? = null,
)

/**
 * A chat in the chat list: [name] as shown, [avatar] a walm:// or data: URL when there is a picture,
 * [lastTs] the time of its last message, and its last message when one is logged.
 */
@Serializable
data class ChatSummary(
    val id: String,
    val name: String,
    val kind: ChatKind = ChatKind.User,
    val avatar: String? = null,
    val lastTs: Long? = null,
    val lastMessage: Message? = null,
    val archived: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val messageCount: Int = 0,
    val deletedCount: Int = 0,
)

/** A row of the audit log: id, ts, event and detail. */
typealias AuditEntry = io.github.galtetor.walmobile.store.AuditRow

/** A change to [Settings]: each field that is not null replaces the stored value. */
@Serializable
data class SettingsPatch(
    val logStatus: Boolean? = null,
    val downloadHistoryMedia: Boolean? = null,
    val mediaMaxMb: Int? = null,
    val historyPerChat: Int? = null,
    val readReceipts: Boolean? = null,
) {
    /** [settings] with this patch applied. */
    fun applyTo(settings: Settings): Settings = Settings(
        logStatus ?: settings.logStatus,
        downloadHistoryMedia ?: settings.downloadHistoryMedia,
        mediaMaxMb ?: settings.mediaMaxMb,
        historyPerChat ?: settings.historyPerChat,
        readReceipts ?: settings.readReceipts,
    )
}
