/*
 * Extends a chat row with list counts and a last message id. The constructor copies each field of
 * an existing ChatRow, so the source row itself is not kept.
 */
package io.github.galtetor.walmobile.store;

public final class ChatListRow extends ChatRow {
    public final int messageCount;
    public final int deletedCount;
    public final String lastMessageId;

    public ChatListRow(ChatRow chatRow, int messageCount, int deletedCount, String lastMessageId) {
        // nameEnc passes the same array reference, so this row and the source row share one byte
        // array.
        super(chatRow.id, chatRow.kind, chatRow.nameEnc, chatRow.lastTs, chatRow.archived, chatRow.pinned, chatRow.muted, chatRow.removedAt, chatRow.avatarMediaId, chatRow.avatarCheckedAt);
        this.messageCount = messageCount;
        this.deletedCount = deletedCount;
        this.lastMessageId = lastMessageId;
    }
}
