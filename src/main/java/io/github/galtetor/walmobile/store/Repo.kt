/*
 * Repo runs every read and write of the app's SQLite store through the database from `helper`,
 * fetching `writableDatabase` again on each access. Writes go through `exec`, which binds each
 * argument by its Kotlin type, while reads map cursor rows into row objects. Updates to the owner
 * row and to messages are first checked against fixed sets of column names, and a bad name throws
 * before anything is written. Chats are written with one upsert that merges new values into the
 * stored row, and messages are paged by a (ts, rowid) cursor.
 */
package io.github.galtetor.walmobile.store

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

class Repo(val helper: Db) {
    val db: SQLiteDatabase get() = helper.writableDatabase
    /**
     * Binds argument i to placeholder i + 1; Int and Boolean are stored as longs (true is 1), and
     * any type not listed is bound as its toString(). Returns the count from executeUpdateDelete.
     */
    fun exec(sql: String, vararg a: Any?): Int {
        val s = db.compileStatement(sql)
        s.use {
            a.forEachIndexed { i, v -> val p = i + 1
                when (v) { null -> s.bindNull(p)
                  is Long -> s.bindLong(p, v); is Int -> s.bindLong(p, v.toLong())
                  is Boolean -> s.bindLong(p, if (v) 1L else 0L); is Double -> s.bindDouble(p, v)
                  is ByteArray -> s.bindBlob(p, v); else -> s.bindString(p, v.toString()) } }
            return it.executeUpdateDelete()
        }
    }

    /**
     * Reads only the row with id 1 and gives null when it is missing; getColumnIndexOrThrow throws
     * if a named column is absent.
     */
    val owner: OwnerRow? get() = db.rawQuery("SELECT * FROM owner WHERE id = 1", emptyArray()).use { c ->
        if (!c.moveToFirst()) null else OwnerRow(c.getBlob(c.getColumnIndexOrThrow("pw_salt")), c.getBlob(c.getColumnIndexOrThrow("pw_auth_hash")), c.getInt(c.getColumnIndexOrThrow("pw_log_n")),
            c.getBlob(c.getColumnIndexOrThrow("public_key")), c.getBlob(c.getColumnIndexOrThrow("privkey_pw")), c.getBlob(c.getColumnIndexOrThrow("privkey_recovery")),
            c.getBlob(c.getColumnIndexOrThrow("recovery_salt")), c.getBlob(c.getColumnIndexOrThrow("recovery_auth_hash")), c.blob(c.getColumnIndexOrThrow("privkey_bio")),
            c.getInt(c.getColumnIndexOrThrow("failed_unlocks")), c.long(c.getColumnIndexOrThrow("locked_until")), c.getLong(c.getColumnIndexOrThrow("created_at")), c.getLong(c.getColumnIndexOrThrow("password_changed_at"))) }

    val ownerUpdatable = setOf("pw_salt", "pw_auth_hash", "pw_log_n", "privkey_pw", "privkey_recovery",
        "recovery_salt", "recovery_auth_hash", "privkey_bio", "failed_unlocks", "locked_until", "password_changed_at")
    /**
     * Checks every key before writing, so one bad key means no column is updated; empty values
     * skip the update entirely.
     */
    fun updateOwner(v: ContentValues) {
        v.keySet().forEach { require(it in ownerUpdatable) { "owner column not updatable: $it" } }
        if (v.size() > 0) db.update("owner", v, "id = 1", null)
    }

    fun audit(event: String, detail: String? = null) {
        val now = System.currentTimeMillis()
        // Detail is cut to 200 characters and null stays null; with MAX(id) 5200, the delete below
        // removes ids up to 200.
        exec("INSERT INTO audit_log (ts, event, detail) VALUES (?, ?, ?)", now, event, detail?.take(200))
        // keep only the newest 5000 audit entries
        exec("DELETE FROM audit_log WHERE id <= (SELECT MAX(id) - 5000 FROM audit_log)")
    }

    fun getState(key: String?): String? = db.rawQuery("SELECT value FROM app_state WHERE key = ?", arrayOf(key)).use { c ->
        if (c.moveToFirst()) c.getString(0) else null }
    fun setState(key: String?, value: String) {
        // An existing key keeps its row and only its value is replaced.
        exec("INSERT INTO app_state (key, value) VALUES (?, ?) ON CONFLICT (key) DO UPDATE SET value = excluded.value", key, value) }

    // ?9..?11 tell whether archived / pinned / muted were given; a null flag keeps the stored value
    fun upsertChat(id: String, kind: String, nameEnc: ByteArray?, lastTs: Long?, archived: Boolean?, pinned: Boolean?, muted: Boolean?, createdAt: Long) {
        // ?8 fills both created_at and updated_at, so an update also sets updated_at to createdAt.
        // A null nameEnc keeps the stored name. last_ts only grows: stored 100 and incoming 50
        // keeps 100, and a null counts as 0. A new row stores null flags as 0. Any upsert clears
        // removed_at.
        exec("""INSERT INTO chats (id, kind, name_enc, last_ts, archived, pinned, muted, created_at, updated_at)
               VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?8)
               ON CONFLICT (id) DO UPDATE SET
                 kind = excluded.kind,
                 name_enc = COALESCE(excluded.name_enc, chats.name_enc),
                 last_ts = MAX(COALESCE(chats.last_ts, 0), COALESCE(excluded.last_ts, 0)),
                 archived = CASE WHEN ?9 THEN excluded.archived ELSE chats.archived END,
                 pinned = CASE WHEN ?10 THEN excluded.pinned ELSE chats.pinned END,
                 muted = CASE WHEN ?11 THEN excluded.muted ELSE chats.muted END,
                 removed_at = NULL,
                 updated_at = excluded.updated_at""",
            id, kind, nameEnc, lastTs, (archived ?: false), (pinned ?: false), (muted ?: false), createdAt,
            archived != null, pinned != null, muted != null)
    }
    fun getChat(id: String): ChatRow? = db.rawQuery("SELECT * FROM chats WHERE id = ?", arrayOf(id)).use { c ->
        if (c.moveToFirst()) c.chatRow() else null }

    fun getMessage(id: String): MessageRow? = messages("SELECT rowid, * FROM messages WHERE id = ?", id).firstOrNull()

    fun listMessagesBefore(chatId: String, cursor: PageCursor?, limit: Int): List<MessageRow> =
        if (cursor != null)
            /**
             * Takes rows strictly before the cursor: for ts 10 and rowid 7, a row at ts 10 with
             * rowid 5 is included but rowid 9 is not. Rows are fetched newest first so LIMIT keeps
             * the ones nearest the cursor, then reversed to oldest first.
             */
            messages("SELECT rowid, * FROM messages WHERE chat_id = ? AND (ts < ? OR (ts = ? AND rowid < ?)) ORDER BY ts DESC, rowid DESC LIMIT ?", chatId, cursor.ts, cursor.ts, cursor.rowid, limit).reversed()
        else
            messages("SELECT rowid, * FROM messages WHERE chat_id = ? ORDER BY ts DESC, rowid DESC LIMIT ?", chatId, limit).reversed()

    /**
     * Already in ascending order, so unlike listMessagesBefore no reversal is needed.
     */
    fun listMessagesAfter(chatId: String, cursor: PageCursor, limit: Int): List<MessageRow> =
        messages("SELECT rowid, * FROM messages WHERE chat_id = ? AND (ts > ? OR (ts = ? AND rowid > ?)) ORDER BY ts ASC, rowid ASC LIMIT ?", chatId, cursor.ts, cursor.ts, cursor.rowid, limit)

    /**
     * Every argument, LIMIT included, is passed as a string and null stays null; MessageCols is
     * built once per cursor and reused for each row.
     */
    fun messages(sql: String, vararg a: Any?): List<MessageRow> =
        db.rawQuery(sql, a.map { it?.toString() }.toTypedArray()).use { c ->
            val cols = MessageCols(c)
            buildList { while (c.moveToNext()) add(cols.read(c)) } }

    fun updateMessage(id: String, v: ContentValues) {
        v.keySet().forEach { require(it in MESSAGE_UPDATABLE) { "message column not updatable: $it" } }
        if (v.size() > 0) db.update("messages", v, "id = ?", arrayOf(id))
    }

    fun getMedia(id: Long): MediaRow? = db.rawQuery("SELECT * FROM media WHERE id = ?", arrayOf(id.toString())).use { c ->
        if (c.moveToFirst()) c.mediaRow() else null }

    /**
     * Ids are deduplicated, then queried 500 at a time, so 1200 ids make three queries of 500, 500
     * and 200. Results follow database order, not input order, and unknown ids are simply absent.
     */
    fun getChatsByIds(ids: ArrayList<String>): ArrayList<ChatRow> {
        val out = ArrayList<ChatRow>()
        ids.distinct().chunked(500).forEach { chunk ->
            val q = "SELECT * FROM chats WHERE id IN (${marks(chunk.size)})"
            db.rawQuery(q, chunk.toTypedArray()).use { c -> while (c.moveToNext()) out += c.chatRow() }
        }
        return out
    }

    fun setChatAvatar(id: String?, mediaId: Long?, checkedAt: Long) {
        // A null mediaId binds NULL and clears the avatar id.
        exec("UPDATE chats SET avatar_media_id = ?, avatar_checked_at = ? WHERE id = ?", mediaId, checkedAt, id)
    }

    fun scrub() { runCatching { db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() } } }

    companion object {
        @JvmField
        val MESSAGE_UPDATABLE = setOf("sender_id", "from_me", "ts", "type", "body_enc", "meta_enc", "thumb_enc", "quoted_id", "media_id", "media_status", "media_attempts", "media_size", "media_w", "media_h", "media_duration", "is_view_once", "is_forwarded", "is_status", "ack", "deleted_at", "deleted_by", "deleted_for_me_at", "edited_at", "last_edit_key", "updated_at")

        @JvmStatic
        fun marks(n: Int) = List(n) { "?" }.joinToString(",")
    }
    /**
     * Matches a whole string of 1 to 128 ASCII letters or digits.
     */
    val stanzaRe = Regex("^[A-Za-z0-9]{1,128}$")
}
