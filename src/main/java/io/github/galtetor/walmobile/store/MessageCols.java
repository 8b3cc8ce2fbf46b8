/*
 * Maps a message query's column names to cursor positions once, then turns cursor rows into
 * MessageRow objects. The constructor resolves all thirty indexes up front, so a query missing a
 * column fails when the mapper is built rather than partway through reading rows. read then reuses
 * those cached indexes for whatever row the caller has moved the cursor to. One instance is tied
 * to the column layout of the cursor it was built from, and it should only be used on cursors with
 * that same layout.
 */
package io.github.galtetor.walmobile.store;

import android.database.Cursor;

import java.util.Objects;

/**
 * Each field is a column position within the cursor, not a value read from it.
 */
public final class MessageCols {
    public final int rowid;
    public final int id;
    public final int chatId;
    public final int senderId;
    public final int fromMe;
    public final int ts;
    public final int type;
    public final int bodyEnc;
    public final int metaEnc;
    public final int thumbEnc;
    public final int quotedId;
    public final int mediaId;
    public final int mediaStatus;
    public final int mediaAttempts;
    public final int mediaSize;
    public final int mediaW;
    public final int mediaH;
    public final int mediaDuration;
    public final int isViewOnce;
    public final int isForwarded;
    public final int isStatus;
    public final int ack;
    public final int deletedAt;
    public final int deletedBy;
    public final int deletedForMeAt;
    public final int editedAt;
    public final int lastEditKey;
    public final int source;
    public final int capturedAt;
    public final int updatedAt;

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a name is absent. The query must
     * therefore select every one of these columns, including rowid, which has to be named in the
     * select list.
     */
    public MessageCols(Cursor c) {
        this.rowid = c.getColumnIndexOrThrow("rowid");
        this.id = c.getColumnIndexOrThrow("id");
        this.chatId = c.getColumnIndexOrThrow("chat_id");
        this.senderId = c.getColumnIndexOrThrow("sender_id");
        this.fromMe = c.getColumnIndexOrThrow("from_me");
        this.ts = c.getColumnIndexOrThrow("ts");
        this.type = c.getColumnIndexOrThrow("type");
        this.bodyEnc = c.getColumnIndexOrThrow("body_enc");
        this.metaEnc = c.getColumnIndexOrThrow("meta_enc");
        this.thumbEnc = c.getColumnIndexOrThrow("thumb_enc");
        this.quotedId = c.getColumnIndexOrThrow("quoted_id");
        this.mediaId = c.getColumnIndexOrThrow("media_id");
        this.mediaStatus = c.getColumnIndexOrThrow("media_status");
        this.mediaAttempts = c.getColumnIndexOrThrow("media_attempts");
        this.mediaSize = c.getColumnIndexOrThrow("media_size");
        this.mediaW = c.getColumnIndexOrThrow("media_w");
        this.mediaH = c.getColumnIndexOrThrow("media_h");
        this.mediaDuration = c.getColumnIndexOrThrow("media_duration");
        this.isViewOnce = c.getColumnIndexOrThrow("is_view_once");
        this.isForwarded = c.getColumnIndexOrThrow("is_forwarded");
        this.isStatus = c.getColumnIndexOrThrow("is_status");
        this.ack = c.getColumnIndexOrThrow("ack");
        this.deletedAt = c.getColumnIndexOrThrow("deleted_at");
        this.deletedBy = c.getColumnIndexOrThrow("deleted_by");
        this.deletedForMeAt = c.getColumnIndexOrThrow("deleted_for_me_at");
        this.editedAt = c.getColumnIndexOrThrow("edited_at");
        this.lastEditKey = c.getColumnIndexOrThrow("last_edit_key");
        this.source = c.getColumnIndexOrThrow("source");
        this.capturedAt = c.getColumnIndexOrThrow("captured_at");
        this.updatedAt = c.getColumnIndexOrThrow("updated_at");
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor first.
     * Five columns pass through requireNonNull: id, chat_id, type, media_status and source. These
     * throw NullPointerException on SQL NULL. rowid, ts, media_attempts, captured_at and
     * updated_at are read with getLong or getInt and get no null check here, so they are expected
     * to be non-null. ack is tested with isNull, so an absent value stays null instead of becoming
     * 0.
     */
    public final MessageRow read(Cursor c) {
        // The arguments are positional. A new column must be added in the same slot that
        // MessageRow's constructor gives it, or values land in the wrong fields.
        return new MessageRow(
                c.getLong(rowid),
                Objects.requireNonNull(c.getString(id)),
                Objects.requireNonNull(c.getString(chatId)),
                UStringsKt.str(c, senderId),
                UStringsKt.bool(c, fromMe),
                c.getLong(ts),
                Objects.requireNonNull(c.getString(type)),
                UStringsKt.blob(c, bodyEnc),
                UStringsKt.blob(c, metaEnc),
                UStringsKt.blob(c, thumbEnc),
                UStringsKt.str(c, quotedId),
                UStringsKt.long_(c, mediaId),
                Objects.requireNonNull(c.getString(mediaStatus)),
                c.getInt(mediaAttempts),
                UStringsKt.long_(c, mediaSize),
                UStringsKt.dbl(c, mediaW),
                UStringsKt.dbl(c, mediaH),
                UStringsKt.dbl(c, mediaDuration),
                UStringsKt.bool(c, isViewOnce),
                UStringsKt.bool(c, isForwarded),
                UStringsKt.bool(c, isStatus),
                c.isNull(ack) ? null : Integer.valueOf(c.getInt(ack)),
                UStringsKt.long_(c, deletedAt),
                UStringsKt.str(c, deletedBy),
                UStringsKt.long_(c, deletedForMeAt),
                UStringsKt.long_(c, editedAt),
                UStringsKt.str(c, lastEditKey),
                Objects.requireNonNull(c.getString(source)),
                c.getLong(capturedAt),
                c.getLong(updatedAt)
        );
    }
}
