/*
 * Turns the page's reports into rows. message, edit, revoke and reaction each map the raw JSON,
 * make sure the chat and sender are stored, and then insert a new row or change the known one.
 * Each change emits a ServerEvent. Messages with pending media are handed to the engine's download
 * queue with a priority. The seen-sets cut page lookups to one per chat and per contact per run.
 * All sealing goes through writer(), so these calls throw while no writer is set up.
 */
package io.github.galtetor.walmobile.engine

import android.content.ContentValues
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.core.WaJson
import io.github.galtetor.walmobile.core.crypto.DataWriter
import io.github.galtetor.walmobile.core.crypto.FieldRef
import io.github.galtetor.walmobile.core.wa.MappedMessage
import io.github.galtetor.walmobile.core.wa.MessageMeta
import io.github.galtetor.walmobile.core.wa.chatKind
import io.github.galtetor.walmobile.core.wa.mapMessage
import io.github.galtetor.walmobile.core.wa.phoneOf
import io.github.galtetor.walmobile.security.Vault
import io.github.galtetor.walmobile.store.MessageRow
import io.github.galtetor.walmobile.store.ReactionRow
import io.github.galtetor.walmobile.store.Repo
import io.github.galtetor.walmobile.store.SettingsStore
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject

/**
 * Writes what the page reports into the store. Every text field is sealed to the owner's public
 * key through the vault's [DataWriter], so logging runs while the app is locked.
 *
 * Field refs: messages body/meta/thumb by message id, chats name by chat id, contacts
 * name/pushname/phone by contact id. A former body of an edited message is kept in
 * message_edits, still sealed under its message's body ref. A reaction's emoji is sealed by
 * [ReactionRow.fieldRowId].
 */
class Ingest(
    val repo: Repo,
    private val vault: Vault,
    val events: EventBus,
    private val api: WaEngineIngest,
    private val settings: SettingsStore,
) {
    /** Chats and contacts already looked up in this run; cleared when the data is wiped. */
    val chatSeen: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val contactSeen: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun now(): Long = System.currentTimeMillis()

    /**
     * vault.writer is read on every seal rather than kept, so a writer set up after construction
     * is picked up.
     */
    private fun writer(): DataWriter = vault.writer ?: throw IllegalStateException("The app is not set up yet.")

    /**
     * A null text gives a null column rather than a sealed empty value.
     */
    private fun seal(table: String, column: String, rowId: String, text: String?): ByteArray? =
        text?.let { writer().seal(FieldRef(table, column, rowId), it.toByteArray(Charsets.UTF_8)) }

    /** Logs one raw page message: a new row, or what changed on a known one. */
    suspend fun message(m: JsonObject, source: Source) {
        val mm = mapMessage(m)
        // When the mapper sets skip, nothing is stored, not even the chat or the sender.
        if (mm.skip) return
        // Status updates are logged only while status logging is on.
        if (mm.isStatus && !settings.get().logStatus) return
        // The chat and sender are stored before the message row. After their first run for an id,
        // both calls return at once.
        ensureChat(mm.chatId)
        mm.senderId?.let { ensureContact(it, mm.notifyName, false) }
        val row = repo.getMessage(mm.id)
        if (row == null) insert(mm, source) else update(row, mm, source)
    }

    private suspend fun insert(mm: MappedMessage, source: Source) {
        val id = mm.id
        val t = now()
        val status = mediaStatus(mm, source)
        val meta = mm.meta?.let { WaJson.encodeToString(MessageMeta.serializer(), it) }
        // A thumbnail that is not valid Base64 is dropped rather than raising an error.
        val thumb = mm.thumbBase64?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        val media = mm.media
        // With INSERT OR IGNORE, if the id was stored between getMessage and here, exec reports no
        // row. The return below then skips the events and the enqueue, so they are not doubled.
        val inserted = repo.exec(
            """INSERT OR IGNORE INTO messages (id, chat_id, sender_id, from_me, ts, type, body_enc, meta_enc, thumb_enc,
               quoted_id, media_status, media_size, media_w, media_h, media_duration, is_view_once, is_forwarded,
               is_status, ack, deleted_at, deleted_by, edited_at, last_edit_key, source, captured_at, updated_at)
               VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            id, mm.chatId, mm.senderId, mm.fromMe, mm.ts, dbName(mm.type),
            seal("messages", "body", id, mm.body),
            seal("messages", "meta", id, meta),
            thumb?.let { writer().seal(FieldRef("messages", "thumb", id), it) },
            mm.quotedStanzaId, status, media?.size, media?.width, media?.height, media?.durationSec,
            mm.isViewOnce, mm.isForwarded, mm.isStatus, mm.ack,
            if (mm.revoked) t else null, mm.revokedBy,
            mm.editTs?.takeIf { mm.editKey != null }, mm.editKey,
            source.db, t, t,
        ) == 1
        if (!inserted) return
        // last_ts only rises. With last_ts 1000 and a message at 900, MAX keeps 1000; a null
        // last_ts counts as 0.
        repo.exec("UPDATE chats SET last_ts = MAX(COALESCE(last_ts, 0), ?), updated_at = ? WHERE id = ?", mm.ts, t, mm.chatId)
        // Only live messages raise events and deletion notices; history inserts emit nothing here.
        if (source == Source.Live) {
            events.tryEmit(ServerEvent.NewMessage(mm.chatId, id))
            // Deleted before it was ever logged: still someone deleting a message for everyone.
            if (mm.revoked) {
                events.tryEmit(ServerEvent.MessageUpdate(mm.chatId, id, "deleted"))
                if (!mm.fromMe) WaService.notifyDeleted(api.context, id, who(mm))
            }
        }
        // Only pending media is queued. Live messages go in at Priority.Live and everything else
        // at Priority.History.
        if (status == "pending") api.enqueue(id, if (source == Source.Live) Priority.Live else Priority.History)
    }

    /** A known message seen again: ack forward, a missed edit or revoke, or content that arrived late. */
    private suspend fun update(row: MessageRow, mm: MappedMessage, source: Source) {
        val ack = mm.ack
        // Acks only move forward: a stored 3 and a seen 2 leaves 3, and a null stored ack takes
        // any value. This check runs before the revoke check, so a deleted message still gets its
        // ack.
        if (ack != null && (row.ack == null || ack > row.ack)) {
            repo.updateMessage(row.id, ContentValues().apply { put("ack", ack); put("updated_at", now()) })
            events.tryEmit(ServerEvent.MessageUpdate(row.chatId, row.id, "ack"))
        }
        // A revoke ends the update, so no content fill or edit is applied to it.
        if (mm.revoked) {
            markRevoked(row, mm.revokedBy, mm, source == Source.Live)
            return
        }
        // "Waiting for this message" placeholders get their content once it decrypts.
        if (row.type == dbName(MessageType.Ciphertext) && mm.type != MessageType.Ciphertext) {
            fillContent(row, mm, source)
            return
        }
        // An edit is applied when its key differs from the last one applied. A mapping without an
        // edit key is never treated as an edit here.
        if (mm.editKey != null && mm.editKey != row.lastEditKey) {
            applyEdit(row, mm.body, null, mm.editTs, mm.editKey)
            events.tryEmit(ServerEvent.MessageUpdate(row.chatId, row.id, "edit"))
        }
    }

    /**
     * Rewrites every content column from the new mapping but leaves the row's ack, deletion, chat,
     * sender and message ts alone. It then queues media the way insert does.
     */
    private suspend fun fillContent(row: MessageRow, mm: MappedMessage, source: Source) {
        val id = row.id
        val status = mediaStatus(mm, source)
        val meta = mm.meta?.let { WaJson.encodeToString(MessageMeta.serializer(), it) }
        val thumb = mm.thumbBase64?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        val media = mm.media
        repo.updateMessage(id, ContentValues().apply {
            put("type", dbName(mm.type))
            put("body_enc", seal("messages", "body", id, mm.body))
            put("meta_enc", seal("messages", "meta", id, meta))
            put("thumb_enc", thumb?.let { writer().seal(FieldRef("messages", "thumb", id), it) })
            put("quoted_id", mm.quotedStanzaId)
            put("media_status", status)
            put("media_size", media?.size)
            put("media_w", media?.width)
            put("media_h", media?.height)
            put("media_duration", media?.durationSec)
            put("is_view_once", mm.isViewOnce)
            put("is_forwarded", mm.isForwarded)
            put("edited_at", mm.editTs?.takeIf { mm.editKey != null })
            put("last_edit_key", mm.editKey)
            put("updated_at", now())
        })
        events.tryEmit(ServerEvent.MessageUpdate(row.chatId, id, "content"))
        if (status == "pending") api.enqueue(id, if (source == Source.Live) Priority.Live else Priority.History)
    }

    /**
     * Moves the stored body into message_edits and stores [text] as the body. [prevBody] is kept
     * as the former body only when nothing was stored before.
     */
    private fun applyEdit(row: MessageRow, text: String?, prevBody: String?, editTs: Long?, editKey: String?) {
        val t = now()
        // The stored body goes into history still sealed, without being decrypted. With no stored
        // body and no prevBody, no history row is added.
        val former = row.bodyEnc ?: seal("messages", "body", row.id, prevBody)
        if (former != null) {
            repo.exec("INSERT INTO message_edits (message_id, body_enc, captured_at) VALUES (?, ?, ?)", row.id, former, t)
        }
        repo.updateMessage(row.id, ContentValues().apply {
            put("body_enc", seal("messages", "body", row.id, text))
            // When the page gives no edit time, the capture time is used.
            put("edited_at", editTs ?: t)
            put("last_edit_key", editKey)
            put("updated_at", t)
        })
    }

    /**
     * A message was edited: [after] is the message as it is now, [newBody] and [prevBody] its text
     * after and before. With [blob] it is a media message whose text is the caption, which is
     * read from [after] as the mapper reads it.
     */
    suspend fun edit(after: JsonObject, newBody: String?, prevBody: String?, blob: Boolean) {
        val mm = mapMessage(after)
        if (mm.skip) return
        // Which text wins depends on blob. For a media message the mapper's caption comes first
        // and newBody is the fallback; otherwise newBody comes first. Example: with blob set,
        // caption "hi" and newBody "x", "hi" is stored.
        val text = if (blob) mm.body ?: newBody else newBody ?: mm.body
        val prev = prevBody
        val row = repo.getMessage(mm.id)
        if (row == null) {
            // Never logged before: log it as it is now, with the former text as its history.
            message(after, Source.Live)
            // Logging can still skip the message, for example a status while status logging is
            // off, and then there is nothing to mark.
            val cur = repo.getMessage(mm.id) ?: return
            val t = now()
            seal("messages", "body", cur.id, prev)?.let {
                repo.exec("INSERT INTO message_edits (message_id, body_enc, captured_at) VALUES (?, ?, ?)", cur.id, it, t)
            }
            // If the insert already set edited_at from a mapped edit key, the body it stored is
            // kept. Otherwise the body is replaced with text.
            if (cur.editedAt == null) {
                repo.updateMessage(cur.id, ContentValues().apply {
                    put("body_enc", seal("messages", "body", cur.id, text))
                    put("edited_at", mm.editTs ?: t)
                    put("updated_at", t)
                })
            }
            events.tryEmit(ServerEvent.MessageUpdate(cur.chatId, cur.id, "edit"))
            return
        }
        // The same edit seen twice (event and later sync) is applied once.
        if (mm.editKey != null && mm.editKey == row.lastEditKey) return
        applyEdit(row, text, prev, mm.editTs, mm.editKey)
        events.tryEmit(ServerEvent.MessageUpdate(row.chatId, row.id, "edit"))
    }

    /**
     * A message was deleted for everyone: [after] is the revoked message, [before] the message as
     * it was (when the page still had it). The logged copy stays and is marked deleted.
     */
    suspend fun revoke(after: JsonObject, before: JsonObject?) {
        val mmA = mapMessage(after)
        val mmB = before?.let { mapMessage(it) }
        // The id comes from after unless the mapper skips it, and then from before. With neither,
        // the revoke is dropped.
        val id = mmA.id.takeIf { !mmA.skip } ?: mmB?.id?.takeIf { !mmB.skip } ?: return
        var row = repo.getMessage(id)
        if (row == null && before != null) {
            // Not logged yet, but the page still has it: log the copy first.
            message(before, Source.Live)
            row = repo.getMessage(id)
        }
        // If it is still unknown, the revoked message itself is logged. insert marks it deleted
        // and sends the notice when the mapper reports it revoked, so markRevoked is not called.
        if (row == null) {
            message(after, Source.Live)
            return
        }
        // The before copy, when there is one, supplies the sender's name for the notice.
        markRevoked(row, mmA.revokedBy, mmB ?: mmA, true)
    }

    private fun markRevoked(row: MessageRow, by: String?, mm: MappedMessage, notify: Boolean) {
        // If the message is already deleted, there is no second timestamp, event or notice, so
        // repeated revokes have no effect.
        if (row.deletedAt != null) return
        val t = now()
        repo.updateMessage(row.id, ContentValues().apply {
            put("deleted_at", t)
            put("deleted_by", by ?: "sender")
            put("updated_at", t)
        })
        events.tryEmit(ServerEvent.MessageUpdate(row.chatId, row.id, "deleted"))
        if (notify && !row.fromMe) WaService.notifyDeleted(api.context, row.id, who(mm))
    }

    /**
     * [senderId] reacted to message [messageId] with [emoji] at [ts]; an empty emoji takes the
     * reaction back. One row per message and sender: a new emoji replaces the old one.
     */
    suspend fun reaction(messageId: String, senderId: String, emoji: String, ts: Long?) {
        ensureContact(senderId, null, false)
        val t = now()
        // An empty emoji ends only the active reaction. The row stays with removed_at set, so the
        // emoji is kept.
        if (emoji.isEmpty()) {
            repo.exec("UPDATE reactions SET removed_at = ? WHERE message_id = ? AND sender_id = ? AND removed_at IS NULL",
                t, messageId, senderId)
        } else {
            // The upsert on (message_id, sender_id) also clears removed_at, so a withdrawn
            // reaction becomes active again.
            repo.exec(
                """INSERT INTO reactions (message_id, sender_id, emoji_enc, ts) VALUES (?1, ?2, ?3, ?4)
                   ON CONFLICT (message_id, sender_id) DO UPDATE SET
                     emoji_enc = excluded.emoji_enc, ts = excluded.ts, removed_at = NULL""",
                messageId, senderId, seal("reactions", "emoji", ReactionRow.fieldRowId(messageId, senderId), emoji), ts ?: t,
            )
        }
        // The reaction is stored even when its message is not logged yet. Only a logged message
        // gets an event, because the event needs its chat id.
        repo.getMessage(messageId)?.let { events.tryEmit(ServerEvent.MessageUpdate(it.chatId, it.id, "reaction")) }
    }

    /** Name to show for the sender of [mm]. */
    private fun who(mm: MappedMessage): String =
        mm.notifyName ?: phoneOf(mm.senderId) ?: phoneOf(mm.chatId) ?: "Someone"

    /** Stores a chat as the page lists it. */
    suspend fun upsertChatInfo(chat: ChatLite) {
        val id = chat.id
        if (id.isEmpty()) return
        // Marking the chat seen here spares ensureChat a second page lookup for it this run.
        chatSeen.add(id)
        repo.upsertChat(id, chatKind(id).name.lowercase(), seal("chats", "name", id, chat.name), chat.timestamp,
            chat.archived, chat.pinned, chat.muted, now())
        events.tryEmit(ServerEvent.ChatUpdate(id))
    }

    /** Makes sure the chat of a message is stored, once per run; its details come from the page. */
    private suspend fun ensureChat(jid: String) {
        // add returns false for an id already seen this run, which ends the call.
        if (!chatSeen.add(jid)) return
        val existing = repo.getChat(jid)
        // A chat marked removed is looked up and stored again.
        if (existing != null && existing.removedAt == null) return
        val info = fromPage { api.chatInfo(jid) }
        // The page's answer is used only if it is for the same id.
        if (info != null && info.id == jid) {
            upsertChatInfo(info)
        } else {
            // The page does not know it: store the bare chat, keeping flags already stored.
            repo.upsertChat(jid, chatKind(jid).name.lowercase(), null, null, null, null, null, now())
            events.tryEmit(ServerEvent.ChatUpdate(jid))
        }
    }

    /**
     * Stores a contact's names and phone, looked up on the page once per run or again with
     * [refresh]. [name] stands in for the push name when the page gives none.
     */
    suspend fun ensureContact(jid: String, name: String?, refresh: Boolean) {
        // Groups and broadcast lists are chats, not contacts.
        if (jid.endsWith("@g.us") || jid.endsWith("@broadcast") || jid.endsWith("@newsletter")) return
        // The id is added to contactSeen even on refresh; refresh only forces the lookup.
        if (!contactSeen.add(jid) && !refresh) return
        val info = fromPage { api.contactInfo(jid) }
        // Null sealed fields never overwrite stored ones, thanks to COALESCE. is_me and
        // is_business change only when ?8 is true, meaning the page answered. A failed lookup
        // therefore keeps earlier names and flags.
        repo.exec(
            """INSERT INTO contacts (id, name_enc, pushname_enc, phone_enc, is_me, is_business, updated_at)
               VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)
               ON CONFLICT (id) DO UPDATE SET
                 name_enc = COALESCE(excluded.name_enc, contacts.name_enc),
                 pushname_enc = COALESCE(excluded.pushname_enc, contacts.pushname_enc),
                 phone_enc = COALESCE(excluded.phone_enc, contacts.phone_enc),
                 is_me = CASE WHEN ?8 THEN excluded.is_me ELSE contacts.is_me END,
                 is_business = CASE WHEN ?8 THEN excluded.is_business ELSE contacts.is_business END,
                 updated_at = excluded.updated_at""",
            jid,
            seal("contacts", "name", jid, info?.name),
            seal("contacts", "pushname", jid, info?.pushname ?: name),
            seal("contacts", "phone", jid, info?.phone ?: phoneOf(jid)),
            info?.isMe ?: false, info?.isBusiness ?: false, now(),
            info != null,
        )
    }

    /** A page lookup that may fail; failures other than cancellation give null. */
    private suspend fun <T> fromPage(block: suspend () -> T?): T? =
        try {
            block()
        } catch (e: Exception) {
            // Cancellation is rethrown, so a stopped coroutine ends instead of continuing with
            // null.
            if (e is CancellationException) throw e
            null
        }

    private suspend fun mediaStatus(mm: MappedMessage, source: Source): String = when {
        // Order matters: view-once comes first even when the media could be downloaded. Only
        // "pending" is queued by the callers. Example: a history image while history downloads are
        // off gives "skipped".
        mm.isViewOnce && (mm.media != null || mm.type == MessageType.ViewOnce) -> "view_once"
        mm.media == null -> "none"
        !mm.downloadable -> "unavailable"
        source == Source.History && !settings.get().downloadHistoryMedia -> "skipped"
        else -> "pending"
    }

    /**
     * Example: ViewOnce becomes view_once. An underscore goes only between a lowercase letter and
     * the capital that follows it.
     */
    companion object {
        /** Stored name of a message type: lower snake case, e.g. LiveLocation -> live_location. */
        fun dbName(type: MessageType): String =
            type.name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
    }
}
