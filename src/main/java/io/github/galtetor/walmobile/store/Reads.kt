/*
 * Pulls the Settings screen's data out of a LocalApi. Audit entries and storage counts come by raw
 * SQL on its repo's database, and settings come from its SettingsStore.
 */
package io.github.galtetor.walmobile.store

import io.github.galtetor.walmobile.core.Settings
import java.io.File

// Reads for the Settings screen; each is a blocking database read, run off the main thread.

/** The newest [limit] audit entries, newest first. */
fun readAuditRows(api: LocalApi, limit: Int = 200): List<AuditRow> =
    api.repo.db.rawQuery("SELECT id, ts, event, detail FROM audit_log ORDER BY id DESC LIMIT ?", arrayOf(limit.toString())).use { c ->
        buildList { while (c.moveToNext()) add(AuditRow(c.getLong(0), c.getLong(1), c.getString(2), c.str(3))) }
    }

/**
 * Goes through SettingsStore.get, so after the first read this is the cached copy.
 */
fun readSettings(api: LocalApi): Settings = api.settings.get()

/** Logged messages, stored media files and their bytes, and the database files' size. */
fun readStorageInfo(api: LocalApi): StorageInfo {
    val db = api.repo.db
    val messages = db.rawQuery("SELECT COUNT(*) FROM messages", null).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }
    // COALESCE makes an empty media table give 0 bytes rather than NULL.
    val (files, bytes) = db.rawQuery("SELECT COUNT(*), COALESCE(SUM(size), 0) FROM media", null).use { c ->
        if (c.moveToFirst()) c.getLong(0) to c.getLong(1) else 0L to 0L
    }
    val path = db.path
    // Sums the main database file and its -wal, -shm and -journal companions. File.length() is 0
    // for a file that does not exist, so absent ones add nothing.
    val dbBytes = listOf("", "-wal", "-shm", "-journal").sumOf { File(path + it).length() }
    return StorageInfo(messages, files, bytes, dbBytes)
}
