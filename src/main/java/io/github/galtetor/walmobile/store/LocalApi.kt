/*
 * Serves the screens' reads from the local log database, plus a few writes. Each read runs on
 * Dispatchers.IO and builds one Presenter around the vault's reader. The Presenter turns message,
 * chat and reaction rows into the core models, opening sealed fields as it goes. Paging uses
 * PageCursor pairs of a timestamp and a rowid, handed to callers as encoded strings and parsed
 * back by cursor(), so rows sharing a timestamp still come in a fixed order. Media retry and the
 * wipe also emit on the event bus and notify the engine.
 */
package io.github.galtetor.walmobile.store

import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.core.ChatRef
import io.github.galtetor.walmobile.core.ChatSummary
import io.github.galtetor.walmobile.core.DeletedFeedItem
import io.github.galtetor.walmobile.core.DeletedFeedPage
import io.github.galtetor.walmobile.core.MediaInfo
import io.github.galtetor.walmobile.core.MediaStatus
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.QuotedMessage
import io.github.galtetor.walmobile.core.Reaction
import io.github.galtetor.walmobile.core.SearchHit
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.core.Settings
import io.github.galtetor.walmobile.core.SettingsPatch
import io.github.galtetor.walmobile.core.crypto.DataReader
import io.github.galtetor.walmobile.core.crypto.FieldRef
import io.github.galtetor.walmobile.core.storedName
import io.github.galtetor.walmobile.core.wa.MessageMeta
import io.github.galtetor.walmobile.engine.EventBus
import io.github.galtetor.walmobile.engine.Priority
import io.github.galtetor.walmobile.engine.WaEngine
import io.github.galtetor.walmobile.engine.onDataWiped
import io.github.galtetor.walmobile.security.Vault
import java.text.Normalizer
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** An earlier text of an edited message and when it was replaced. */
class MessageEdit(val text: String?, val ts: Long)

/** A page of a chat's messages, oldest first; the cursors are null where no more messages lie. */
class MessagePage(val items: List<Message>, val nextBefore: String?, val nextAfter: String?)

/**
 * The log as the screens read it: chats, messages, the deleted feed and search, with their sealed
 * fields opened through the vault's reader (so every read needs the app unlocked), plus the
 * settings, media retry and the wipe.
 */
class LocalApi(
    val repo: Repo,
    val vault: Vault,
    val engine: WaEngine,
    val settings: SettingsStore,
    private val events: EventBus,
) {
    /** Chats newest first, with their name, last message and counts; removed chats are left out. */
    suspend fun chats(): List<ChatSummary> = withContext(Dispatchers.IO) {
        // One Presenter per call, so its name and chat caches last only for this read.
        val p = Presenter(vault.reader())
        // One query gives each live chat with its message count, its deleted count and the id of
        // its newest message, with the highest rowid breaking ties on ts. A chat with no last_ts
        // sorts as 0, after every chat with a positive one.
        val rows = repo.db.rawQuery(
            """SELECT c.*,
                 (SELECT COUNT(*) FROM messages m WHERE m.chat_id = c.id) AS message_count,
                 (SELECT COUNT(*) FROM messages m WHERE m.chat_id = c.id AND m.deleted_at IS NOT NULL) AS deleted_count,
                 (SELECT m.id FROM messages m WHERE m.chat_id = c.id ORDER BY m.ts DESC, m.rowid DESC LIMIT 1) AS last_id
               FROM chats c WHERE c.removed_at IS NULL ORDER BY COALESCE(c.last_ts, 0) DESC""", null,
        ).use { c ->
            buildList {
                while (c.moveToNext()) add(ChatListRow(c.chatRow(), c.getInt(c.getColumnIndexOrThrow("message_count")),
                    c.getInt(c.getColumnIndexOrThrow("deleted_count")), c.str(c.getColumnIndexOrThrow("last_id"))))
            }
        }
        // Newest messages are fetched in chunks of 500 ids rather than one query per chat. For
        // example, 1200 chats with messages take three queries, of 500, 500 and 200 ids. Chats
        // with no messages have a null last_id and drop out here.
        val last = rows.mapNotNull { it.lastMessageId }.chunked(500).flatMap {
            repo.messages("SELECT rowid, * FROM messages WHERE id IN (${Repo.marks(it.size)})", *it.toTypedArray())
        }.associateBy { it.id }
        rows.map { r ->
            ChatSummary(
                id = r.id,
                name = p.chatName(r),
                kind = PresenterKt.chatKindOf(r.kind),
                avatar = r.avatarMediaId?.let { "walm://media/$it" },
                lastTs = r.lastTs,
                lastMessage = r.lastMessageId?.let { last[it] }?.let(p::message),
                archived = r.archived,
                pinned = r.pinned,
                muted = r.muted,
                messageCount = r.messageCount,
                deletedCount = r.deletedCount,
            )
        }
    }

    /**
     * A page of [chatId]'s messages: the newest ones, those older than [before] or newer than
     * [after] (cursors of earlier pages), or those around message [around] (to jump to it).
     */
    suspend fun fetchMessages(
        chatId: String,
        before: String? = null,
        after: String? = null,
        around: String? = null,
        limit: Int = 50,
    ): MessagePage = withContext(Dispatchers.IO) {
        // The three modes are tried in order: around wins over after, and after wins over before.
        val p = Presenter(vault.reader())
        val older: List<MessageRow>
        val newer: List<MessageRow>
        when {
            around != null -> {
                // The target must belong to this chat. A message from another chat counts as not
                // found.
                val row = repo.getMessage(around)?.takeIf { it.chatId == chatId } ?: throw ApiException.notFound("Message")
                val at = PageCursor(row.ts, row.rowid)
                // The target is appended to the older side by hand, so that side can hold one row
                // more than the newer side, and olderCap below is one larger than newerCap.
                older = repo.listMessagesBefore(chatId, at, limit / 2 + 1) + row
                newer = repo.listMessagesAfter(chatId, at, limit / 2 + 1)
            }
            after != null -> {
                older = emptyList()
                // A malformed after string throws a validation error from cursor().
                newer = repo.listMessagesAfter(chatId, cursor(after), limit + 1)
            }
            else -> {
                // With no before cursor this reads the newest rows. A plain or before page has no
                // newer side, so it never gives nextAfter, and an after page never gives
                // nextBefore.
                older = repo.listMessagesBefore(chatId, before?.let(::cursor), limit + 1)
                newer = emptyList()
            }
        }
        // One row past the page on either side tells whether more lie there.
        val olderCap = if (around != null) limit / 2 + 2 else limit + 1
        val newerCap = if (around != null) limit / 2 + 1 else limit + 1
        val moreBefore = older.size >= olderCap
        val moreAfter = newer.size >= newerCap
        // The surplus row sits at the start of older and at the end of newer, so drop(1) and
        // dropLast(1) take off just that row. Around a message with plenty on both sides, the page
        // holds 25 older rows, the target and 25 newer rows.
        val items = (if (moreBefore) older.drop(1) else older) + (if (moreAfter) newer.dropLast(1) else newer)
        // nextBefore is the oldest item's (ts, rowid) and nextAfter the newest item's. Each is set
        // only when that side had a surplus row.
        MessagePage(
            items.map(p::message),
            if (moreBefore) items.firstOrNull()?.let { PageCursor(it.ts, it.rowid).encode() } else null,
            if (moreAfter) items.lastOrNull()?.let { PageCursor(it.ts, it.rowid).encode() } else null,
        )
    }

    /** Messages deleted for everyone, latest deletion first, [limit] at a time from cursor [before]. */
    suspend fun deletedFeed(before: String? = null, limit: Int = 30): DeletedFeedPage = withContext(Dispatchers.IO) {
        val p = Presenter(vault.reader())
        // Keyset paging on (deleted_at, rowid), descending. The next page starts strictly below
        // the last item's pair, so rows that share a deletion time are neither repeated nor
        // skipped.
        val rows = if (before != null) {
            val at = cursor(before)
            repo.messages(
                "SELECT rowid, * FROM messages WHERE deleted_at IS NOT NULL AND (deleted_at < ? OR (deleted_at = ? AND rowid < ?)) " +
                    "ORDER BY deleted_at DESC, rowid DESC LIMIT ?", at.ts, at.ts, at.rowid, limit + 1)
        } else {
            repo.messages("SELECT rowid, * FROM messages WHERE deleted_at IS NOT NULL ORDER BY deleted_at DESC, rowid DESC LIMIT ?", limit + 1)
        }
        // limit + 1 rows are read and the extra row only signals a further page. With limit 30, 31
        // rows give 30 items and a cursor taken from the 30th.
        val page = rows.take(limit)
        DeletedFeedPage(
            page.map { DeletedFeedItem(p.chatRef(it.chatId), p.message(it)) },
            if (rows.size > limit) page.last().let { PageCursor(it.deletedAt ?: 0L, it.rowid).encode() } else null,
        )
    }

    /** The earlier texts of message [messageId], oldest first. */
    suspend fun edits(messageId: String): List<MessageEdit> = withContext(Dispatchers.IO) {
        val reader = vault.reader()
        // Every earlier text is opened with the message's own body FieldRef, not with a ref of the
        // edit row.
        val ref = FieldRef("messages", "body", messageId)
        repo.db.rawQuery("SELECT message_id, body_enc, captured_at FROM message_edits WHERE message_id = ? ORDER BY id",
            arrayOf(messageId)).use { c ->
            buildList {
                while (c.moveToNext()) {
                    // An edit whose text cannot be opened still appears, with a null text. Its
                    // captured_at becomes the edit's ts.
                    val e = EditRow(c.getString(0), c.blob(1), c.getLong(2))
                    add(MessageEdit(e.bodyEnc?.let { runCatching { reader.text(ref, it) }.getOrNull() }, e.capturedAt))
                }
            }
        }
    }

    /** Puts the media of [messageId] back in the download queue, ahead of history. */
    suspend fun retryMedia(messageId: String) {
        // An unknown id throws not found before anything is written.
        val row = withContext(Dispatchers.IO) { repo.getMessage(messageId) } ?: throw ApiException.notFound("Message")
        // A message that already has a media row is left as is: nothing is reset, emitted or
        // queued.
        if (row.mediaId != null) return
        withContext(Dispatchers.IO) {
            // The status goes back to pending and the attempt count back to 0.
            repo.updateMessage(messageId, values("media_status" to "pending", "media_attempts" to 0,
                "updated_at" to System.currentTimeMillis()))
        }
        // The event is emitted after the row is written, so a screen reloading on it reads the
        // pending status.
        events.emit(ServerEvent.MessageUpdate(row.chatId, messageId, "media"))
        engine.media.enqueue(messageId, Priority.Live)
    }

    /** Stores the settings with [patch] applied and returns them. */
    suspend fun applySettings(patch: SettingsPatch): Settings = withContext(Dispatchers.IO) {
        val next = patch.applyTo(settings.get())
        settings.set(next)
        // Only the fact of a change is audited, not the new values.
        repo.audit("settings_changed")
        next
    }

    /**
     * Messages whose text contains [query], ignoring case and accents, newest first; within
     * [chatId] when given. Every text is opened to be matched, as the database holds them sealed.
     */
    suspend fun search(query: String, chatId: String? = null, limit: Int = 100): SearchResponse = withContext(Dispatchers.IO) {
        val p = Presenter(vault.reader())
        // A blank query folds to empty, so no query runs and the response has no hits.
        val needle = fold(query.trim())
        val hits = ArrayList<SearchHit>()
        var at: PageCursor? = null
        // Bodies are scanned newest first in batches of SEARCH_BATCH rows, and each is opened and
        // matched in memory. The scan ends when limit hits are found or the rows run out, so one
        // round may open up to 500 bodies.
        if (needle.isNotEmpty()) while (hits.size < limit) {
            // The chat id, when given, is bound first, ahead of the cursor values and the batch
            // size, matching the order of the placeholders.
            val inChat = if (chatId != null) "chat_id = ? AND" else ""
            val head: List<Any> = listOfNotNull(chatId)
            val batch = if (at == null) {
                repo.messages("SELECT rowid, * FROM messages WHERE $inChat body_enc IS NOT NULL ORDER BY ts DESC, rowid DESC LIMIT ?",
                    *(head + SEARCH_BATCH).toTypedArray())
            } else {
                repo.messages("SELECT rowid, * FROM messages WHERE $inChat body_enc IS NOT NULL AND (ts < ? OR (ts = ? AND rowid < ?)) " +
                    "ORDER BY ts DESC, rowid DESC LIMIT ?", *(head + listOf(at.ts, at.ts, at.rowid, SEARCH_BATCH)).toTypedArray())
            }
            for (row in batch) {
                // A body that fails to open is skipped, and the search carries on.
                val text = p.open("messages", "body", row.id, row.bodyEnc) ?: continue
                // Query and body are folded the same way, so with accents dropped "CAFE" finds
                // "Café".
                if (fold(text).contains(needle)) {
                    hits += SearchHit(p.chatRef(row.chatId), p.message(row))
                    if (hits.size >= limit) break
                }
            }
            // A batch shorter than SEARCH_BATCH means no rows are left. Otherwise the next batch
            // starts strictly below the last row read.
            if (batch.size < SEARCH_BATCH) break
            at = batch.last().let { PageCursor(it.ts, it.rowid) }
        }
        SearchResponse(hits)
    }

    /**
     * Wipes all logged data: messages, their edits and reactions, chats, contacts and media with
     * its files. The vault, the settings and the audit log stay. The caller checks the password.
     */
    suspend fun wipeAll() {
        withContext(Dispatchers.IO) {
            val db = repo.db
            // The six deletes share one transaction: all tables are emptied, or, if one delete
            // throws, none is.
            db.beginTransaction()
            try {
                for (table in listOf("message_edits", "reactions", "messages", "chats", "contacts", "media")) {
                    db.delete(table, null, null)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Files are deleted only after their rows are gone. A null listing, such as a missing
            // folder, deletes nothing.
            engine.files.root.listFiles()?.forEach { it.delete() }
            repo.scrub()
            repo.audit("data_wiped")
        }
        // The engine and the bus are told only after the IO block has finished, so they see the
        // emptied tables.
        engine.onDataWiped()
        events.reload()
    }

    private fun cursor(s: String): PageCursor {
        // A string that does not match PageCursor.RE throws a validation error. Its two groups are
        // the ts and the rowid, in that order.
        val m = PageCursor.RE.matchEntire(s) ?: throw ApiException.validation("Bad page cursor.")
        return PageCursor(m.groupValues[1].toLong(), m.groupValues[2].toLong())
    }

    /** Opens sealed fields and builds the screens' models; caches names for one read. */
    private inner class Presenter(private val reader: DataReader) {
        /**
         * Per-Presenter caches, keyed by contact jid and by chat id.
         */
        private val contactNames = HashMap<String, String?>()
        private val chats = HashMap<String, ChatRef>()
        /**
         * The owner's ids in both stored forms, read on first use. A reaction's sender or a quoted
         * participant found in this set counts as the owner.
         */
        private val me: Set<String> by lazy { listOfNotNull(repo.getState("wa_me"), repo.getState("wa_me_lid")).toSet() }

        /** A sealed text field, or null when absent or unreadable. */
        fun open(table: String, column: String, rowId: String, blob: ByteArray?): String? =
            blob?.let { runCatching { reader.text(FieldRef(table, column, rowId), it) }.getOrNull() }

        /** A contact's name as shown: saved name, push name, then phone. */
        fun contactName(jid: String?): String? = jid?.let { id ->
            contactNames.getOrPut(id) {
                repo.db.rawQuery("SELECT * FROM contacts WHERE id = ?", arrayOf(id)).use { c ->
                    if (!c.moveToFirst()) return@use null
                    val row = ContactRow(id, c.blob(c.getColumnIndexOrThrow("name_enc")),
                        c.blob(c.getColumnIndexOrThrow("pushname_enc")), c.blob(c.getColumnIndexOrThrow("phone_enc")))
                    // An absent or unreadable field falls through to the next one, and all three
                    // failing gives null.
                    open("contacts", "name", id, row.nameEnc) ?: open("contacts", "pushname", id, row.pushnameEnc)
                        ?: open("contacts", "phone", id, row.phoneEnc)
                }
            }
        }

        /**
         * A chat with no readable name of its own uses the contact name of its id, and finally the
         * empty string.
         */
        fun chatName(chat: ChatRow): String = open("chats", "name", chat.id, chat.nameEnc) ?: contactName(chat.id) ?: ""

        /**
         * A chat missing from the table gives a ChatRef with only its id.
         */
        fun chatRef(chatId: String): ChatRef = chats.getOrPut(chatId) {
            val chat = repo.getChat(chatId)
            if (chat == null) ChatRef(chatId) else ChatRef(chatId, chatName(chat), PresenterKt.chatKindOf(chat.kind))
        }

        fun message(row: MessageRow): Message {
            // Meta is a sealed JSON field. If it fails to open or parse, every field built from
            // meta is null or empty, and the message itself is still built.
            val meta = open("messages", "meta", row.id, row.metaEnc)?.let {
                runCatching { PresenterKt.metaJson.decodeFromString(MessageMeta.serializer(), it) }.getOrNull()
            }
            // The quoted message is looked up by stanza in the same chat. When it is not logged,
            // fromMe comes from the quoted participant being one of the owner's ids, and the
            // sender name comes from that participant.
            val quoted = meta?.quoted?.let { q ->
                val target = q.stanzaId?.let { findByStanza(row.chatId, it) }
                QuotedMessage(
                    id = target?.id,
                    fromMe = target?.fromMe ?: (q.participant != null && q.participant in me),
                    senderName = contactName(target?.senderId ?: q.participant),
                    text = q.text,
                    type = q.type,
                )
            }
            // Each message costs its own reactions query, plus a media query when it has a media
            // id. Name lookups go through the Presenter's caches.
            return Message(
                id = row.id,
                chatId = row.chatId,
                ts = row.ts,
                fromMe = row.fromMe,
                senderId = row.senderId,
                senderName = contactName(row.senderId),
                type = PresenterKt.messageTypeOf(row.type),
                text = open("messages", "body", row.id, row.bodyEnc),
                quoted = quoted,
                mentions = meta?.mentions.orEmpty(),
                media = media(row),
                location = meta?.location,
                poll = meta?.poll,
                vcards = meta?.vcards.orEmpty(),
                call = meta?.call,
                system = meta?.system,
                isStatus = row.isStatus,
                forwarded = row.isForwarded,
                ack = row.ack,
                editedAt = row.editedAt,
                deletedAt = row.deletedAt,
                deletedBy = row.deletedBy,
                deletedForMeAt = row.deletedForMeAt,
                reactions = reactions(row.id),
            )
        }

        /** The reactions to message [id] that were not taken back; names are found as for senders. */
        private fun reactions(id: String): List<Reaction> =
            repo.db.rawQuery("SELECT * FROM reactions WHERE message_id = ? AND removed_at IS NULL", arrayOf(id)).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        val r = c.reactionRow()
                        // The sealed emoji is opened under a row id that ReactionRow.fieldRowId
                        // builds from the message and sender ids. A reaction whose emoji cannot be
                        // opened is left out.
                        val emoji = open("reactions", "emoji", ReactionRow.fieldRowId(r.messageId, r.senderId), r.emojiEnc) ?: continue
                        add(Reaction(emoji, r.senderId, contactName(r.senderId), r.senderId in me, r.ts))
                    }
                }
            }

        private fun media(row: MessageRow): MediaInfo? {
            // A message gets MediaInfo when it has a media type or a media id. A media-type
            // message with no file row still gets one, with its status and size but no url.
            if (row.type !in PresenterKt.MEDIA_TYPES && row.mediaId == null) return null
            val file = row.mediaId?.let { repo.getMedia(it) }
            // The thumbnail is opened as bytes with reader.open, not as text. It becomes a JPEG
            // data URL.
            val thumb = row.thumbEnc?.let { runCatching { reader.open(FieldRef("messages", "thumb", row.id), it) }.getOrNull() }
            // A status whose stored name matches no MediaStatus, null included, becomes None. The
            // message row's size wins over the file's size.
            return MediaInfo(
                status = MediaStatus.values().firstOrNull { storedName(it) == row.mediaStatus } ?: MediaStatus.None,
                mime = file?.let { open("media", "mime", it.path, it.mimeEnc) },
                filename = file?.let { open("media", "filename", it.path, it.filenameEnc) },
                size = row.mediaSize ?: file?.size,
                width = row.mediaW,
                height = row.mediaH,
                durationSec = row.mediaDuration,
                thumb = thumb?.let { "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(it) },
                url = file?.let { "walm://media/${it.id}" },
            )
        }

        /** The logged message of [chatId] whose WhatsApp key ends in [stanza] (a quoted message). */
        private fun findByStanza(chatId: String, stanza: String): MessageRow? {
            // A stanza that does not match repo.stanzaRe gives null without a query. Otherwise
            // both fromMe prefixes are tried, bare and with a suffix. For chat c and stanza S the
            // ids tried are true_c_S and false_c_S, and the patterns are true_c_S_% and
            // false_c_S_%.
            if (!repo.stanzaRe.matches(stanza)) return null
            return repo.messages(
                "SELECT rowid, * FROM messages WHERE chat_id = ? AND (id IN (?, ?) OR id LIKE ? OR id LIKE ?) LIMIT 1",
                chatId, "true_${chatId}_$stanza", "false_${chatId}_$stanza", "true_${chatId}_${stanza}_%", "false_${chatId}_${stanza}_%",
            ).firstOrNull()
        }
    }

    companion object {
        /**
         * Rows read per search query. Each round may open this many sealed bodies.
         */
        private const val SEARCH_BATCH = 500

        /** Runs [block] on the IO dispatcher. */
        suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

        /** Text folded for matching: accents dropped ([LocalApiKt.MARKS]), lower case. */
        fun fold(s: String): String = LocalApiKt.MARKS.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "").lowercase()
    }
}
