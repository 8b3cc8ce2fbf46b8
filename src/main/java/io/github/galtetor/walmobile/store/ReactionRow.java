/*
 * Holds one reaction: the message and sender ids, the encrypted emoji, its time and a nullable
 * removal time. fieldRowId builds the key under which the emoji is sealed.
 */
package io.github.galtetor.walmobile.store;

public final class ReactionRow {
    public final String messageId;
    public final String senderId;
    public final byte[] emojiEnc;
    public final long ts;
    public final Long removedAt;

    public ReactionRow(String messageId, String senderId, byte[] emojiEnc, long ts, Long removedAt) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.emojiEnc = emojiEnc;
        this.ts = ts;
        this.removedAt = removedAt;
    }

    /** The row id under which emojiEnc is sealed: "{message id}/{sender id}". */
    public static String fieldRowId(String messageId, String senderId) {
        // Plain concatenation with no escaping. For example, message "M1" and sender "S2" give
        // "M1/S2".
        return messageId + "/" + senderId;
    }
}
