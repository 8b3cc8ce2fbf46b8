/*
 * Reads typed values out of Android Cursor rows, where a SQL NULL comes back as null. It maps
 * whole chats, media and reactions rows to their row classes by column name, and builds
 * ContentValues from column/value pairs for inserts and updates. The row mappers look up each
 * index by its name, so they need the column names of `SELECT *` and fail when one is missing.
 */
@file:JvmName("UStringsKt")

package io.github.galtetor.walmobile.store

import android.content.ContentValues
import android.database.Cursor

// Null-aware Cursor readers: a SQL NULL gives null rather than 0 or an empty value.

fun Cursor.str(i: Int): String? = if (isNull(i)) null else getString(i)

/** Non-zero is true; NULL counts as false. */
fun Cursor.bool(i: Int): Boolean = !isNull(i) && getLong(i) != 0L

fun Cursor.blob(i: Int): ByteArray? = if (isNull(i)) null else getBlob(i)

@JvmName("long_")
fun Cursor.long(i: Int): Long? = if (isNull(i)) null else getLong(i)

fun Cursor.dbl(i: Int): Double? = if (isNull(i)) null else getDouble(i)

/**
 * getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks, so a row
 * mapper stops on a missing column rather than reading index -1.
 */
private fun Cursor.col(name: String) = getColumnIndexOrThrow(name)

/** The chats row under the cursor (from `SELECT *`). */
fun Cursor.chatRow(): ChatRow = ChatRow(
    getString(col("id")), getString(col("kind")), blob(col("name_enc")), long(col("last_ts")),
    bool(col("archived")), bool(col("pinned")), bool(col("muted")), long(col("removed_at")),
    long(col("avatar_media_id")), long(col("avatar_checked_at")),
)

/** The media row under the cursor (from `SELECT *`). */
fun Cursor.mediaRow(): MediaRow = MediaRow(
    getLong(col("id")), getString(col("path")), getInt(col("key_id")), blob(col("mime_enc")),
    blob(col("filename_enc")), getLong(col("size")), getString(col("kind")), getLong(col("created_at")),
)

/** The reactions row under the cursor (from `SELECT *`). */
fun Cursor.reactionRow(): ReactionRow = ReactionRow(
    getString(col("message_id")), getString(col("sender_id")), blob(col("emoji_enc")), getLong(col("ts")), long(col("removed_at")),
)

/** ContentValues from column/value pairs; a value may be null, Int, Long, Boolean, Double, ByteArray or String. */
fun values(vararg pairs: Pair<String, Any?>): ContentValues = ContentValues(pairs.size).apply {
    // Pairs are put in order, so a repeated column keeps its last value. Any type outside the
    // list, such as a Float or a Char, throws and names the column.
    for ((k, v) in pairs) when (v) {
        null -> putNull(k)
        is Int -> put(k, v)
        is Long -> put(k, v)
        is Boolean -> put(k, v)
        is Double -> put(k, v)
        is ByteArray -> put(k, v)
        is String -> put(k, v)
        else -> throw IllegalArgumentException("unsupported value for $k: ${v::class.java.name}")
    }
}
