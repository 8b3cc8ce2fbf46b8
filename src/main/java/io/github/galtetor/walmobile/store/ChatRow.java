/*
 * An immutable holder for one chat record: encrypted name bytes, three flags, and boxed Long
 * fields for values that may be absent.
 */
package io.github.galtetor.walmobile.store;

public class ChatRow {
    public final String id;
    public final String kind;
    public final byte[] nameEnc;
    /**
     * Boxed Long so it can be null. The three booleans below always hold a value.
     */
    public final Long lastTs;
    public final boolean archived;
    public final boolean pinned;
    public final boolean muted;
    public final Long removedAt;
    public final Long avatarMediaId;
    public final Long avatarCheckedAt;

    /**
     * Arrays are stored by reference, so a caller that later changes nameEnc changes this row too.
     */
    public ChatRow(String id, String kind, byte[] nameEnc, Long lastTs, boolean archived, boolean pinned, boolean muted, Long removedAt, Long avatarMediaId, Long avatarCheckedAt) {
        this.id = id;
        this.kind = kind;
        this.nameEnc = nameEnc;
        this.lastTs = lastTs;
        this.archived = archived;
        this.pinned = pinned;
        this.muted = muted;
        this.removedAt = removedAt;
        this.avatarMediaId = avatarMediaId;
        this.avatarCheckedAt = avatarCheckedAt;
    }
}
