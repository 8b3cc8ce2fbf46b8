/*
 * Opens the app's SQLite store and builds its schema from an ordered list of SQL migration
 * scripts. SQLiteOpenHelper calls onConfigure on each open, before onCreate or onUpgrade, so
 * foreign keys and secure delete are on before any migration runs. A new database runs every
 * script from index 0, and an existing one runs only the scripts from its stored version onward.
 * The single script creates tables for owner key material, an audit log, app state, data keys,
 * media, chats, contacts, messages, edits and reactions, with most user text kept in *_enc blob
 * columns.
 */
package io.github.galtetor.walmobile.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Versions here are counts of applied scripts: version N means the first N entries of MIGRATIONS
 * have run, and SQLiteOpenHelper compares the version passed in with the one stored in the file.
 */
class Db(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    override fun onConfigure(db: SQLiteDatabase) {
        // SQLite ignores REFERENCES clauses unless enforcement is on for the connection; without
        // this, the ON DELETE SET NULL on chats.avatar_media_id and messages.media_id would not
        // fire.
        db.setForeignKeyConstraintsEnabled(true)
        // Overwrite deleted content in the database file.
        db.rawQuery("PRAGMA secure_delete = ON", null).use { it.moveToFirst() }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Treats a fresh file as version 0 and applies every migration; with the single entry now
        // in MIGRATIONS, this runs index 0 only.
        onUpgrade(db, 0, MIGRATIONS.size)
    }

    /**
     * Statements are run one at a time because execSQL takes a single statement; SQLiteOpenHelper
     * wraps onCreate and onUpgrade in a transaction, so a failing statement rolls back the whole
     * step.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Runs every migration from oldVersion up to newVersion, one statement at a time.
        for (v in oldVersion until newVersion) {
            // Splitting is purely textual, so no statement may hold a semicolon of its own, as in
            // a string literal or trigger body; blank pieces such as whitespace after a final
            // semicolon are dropped, and the last statement needs no semicolon. For example,
            // oldVersion 1 and newVersion 3 run MIGRATIONS[1] then MIGRATIONS[2], while a
            // newVersion above MIGRATIONS.size throws IndexOutOfBoundsException.
            MIGRATIONS[v].split(";")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { db.execSQL(it) }
        }
    }

    /**
     * The owner table's CHECK (id = 1) allows at most one row. Partial indexes cover only deleted
     * messages and messages whose media_status is 'pending'. Reactions are keyed by message and
     * sender, so each sender holds at most one reaction per message.
     */
    companion object {
        // Migrations are applied in list order (addressed by index).
        @JvmField
        val MIGRATIONS = listOf(
            """
            CREATE TABLE owner (
              id INTEGER PRIMARY KEY CHECK (id = 1),
              pw_salt BLOB NOT NULL,
              pw_auth_hash BLOB NOT NULL,
              pw_log_n INTEGER NOT NULL,
              public_key BLOB NOT NULL,
              privkey_pw BLOB NOT NULL,
              privkey_recovery BLOB NOT NULL,
              recovery_salt BLOB NOT NULL,
              recovery_auth_hash BLOB NOT NULL,
              privkey_bio BLOB,
              failed_unlocks INTEGER NOT NULL DEFAULT 0,
              locked_until INTEGER,
              created_at INTEGER NOT NULL,
              password_changed_at INTEGER NOT NULL
            );
            CREATE TABLE audit_log (
              id INTEGER PRIMARY KEY,
              ts INTEGER NOT NULL,
              event TEXT NOT NULL,
              detail TEXT
            );
            CREATE INDEX audit_log_ts ON audit_log (ts);
            CREATE TABLE app_state (
              key TEXT PRIMARY KEY,
              value TEXT NOT NULL
            );
            CREATE TABLE data_keys (
              id INTEGER PRIMARY KEY,
              eph_pub BLOB NOT NULL,
              wrapped BLOB NOT NULL,
              created_at INTEGER NOT NULL
            );
            CREATE TABLE media (
              id INTEGER PRIMARY KEY,
              path TEXT NOT NULL UNIQUE,
              key_id INTEGER NOT NULL REFERENCES data_keys (id),
              mime_enc BLOB,
              filename_enc BLOB,
              size INTEGER NOT NULL,
              kind TEXT NOT NULL,
              created_at INTEGER NOT NULL
            );
            CREATE TABLE chats (
              id TEXT PRIMARY KEY,
              kind TEXT NOT NULL,
              name_enc BLOB,
              last_ts INTEGER,
              archived INTEGER NOT NULL DEFAULT 0,
              pinned INTEGER NOT NULL DEFAULT 0,
              muted INTEGER NOT NULL DEFAULT 0,
              removed_at INTEGER,
              avatar_media_id INTEGER REFERENCES media (id) ON DELETE SET NULL,
              avatar_checked_at INTEGER,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            );
            CREATE INDEX chats_last_ts ON chats (last_ts);
            CREATE TABLE contacts (
              id TEXT PRIMARY KEY,
              name_enc BLOB,
              pushname_enc BLOB,
              phone_enc BLOB,
              is_me INTEGER NOT NULL DEFAULT 0,
              is_business INTEGER NOT NULL DEFAULT 0,
              updated_at INTEGER NOT NULL
            );
            CREATE TABLE messages (
              id TEXT PRIMARY KEY,
              chat_id TEXT NOT NULL,
              sender_id TEXT,
              from_me INTEGER NOT NULL DEFAULT 0,
              ts INTEGER NOT NULL,
              type TEXT NOT NULL,
              body_enc BLOB,
              meta_enc BLOB,
              thumb_enc BLOB,
              quoted_id TEXT,
              media_id INTEGER REFERENCES media (id) ON DELETE SET NULL,
              media_status TEXT NOT NULL DEFAULT 'none',
              media_attempts INTEGER NOT NULL DEFAULT 0,
              media_size INTEGER,
              media_w REAL,
              media_h REAL,
              media_duration REAL,
              is_view_once INTEGER NOT NULL DEFAULT 0,
              is_forwarded INTEGER NOT NULL DEFAULT 0,
              is_status INTEGER NOT NULL DEFAULT 0,
              ack INTEGER,
              deleted_at INTEGER,
              deleted_by TEXT,
              deleted_for_me_at INTEGER,
              edited_at INTEGER,
              last_edit_key TEXT,
              source TEXT NOT NULL,
              captured_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            );
            CREATE INDEX messages_chat_ts ON messages (chat_id, ts);
            CREATE INDEX messages_deleted ON messages (deleted_at) WHERE deleted_at IS NOT NULL;
            CREATE INDEX messages_media_pending ON messages (media_status) WHERE media_status = 'pending';
            CREATE TABLE message_edits (
              id INTEGER PRIMARY KEY,
              message_id TEXT NOT NULL,
              body_enc BLOB,
              captured_at INTEGER NOT NULL
            );
            CREATE INDEX message_edits_msg ON message_edits (message_id);
            CREATE TABLE reactions (
              message_id TEXT NOT NULL,
              sender_id TEXT NOT NULL,
              emoji_enc BLOB,
              ts INTEGER NOT NULL,
              removed_at INTEGER,
              PRIMARY KEY (message_id, sender_id)
            )
            """,
        )
    }
}
