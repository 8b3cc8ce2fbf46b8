/*
 * A value object for storage totals: message count, media file count, media bytes and database
 * bytes. Equality and hashing cover all four fields.
 */
package io.github.galtetor.walmobile.store;

public final class StorageInfo {
    public final long messages;
    public final long mediaFiles;
    public final long mediaBytes;
    public final long databaseBytes;

    public StorageInfo(long messages, long mediaFiles, long mediaBytes, long databaseBytes) {
        this.messages = messages;
        this.mediaFiles = mediaFiles;
        this.mediaBytes = mediaBytes;
        this.databaseBytes = databaseBytes;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StorageInfo)) {
            return false;
        }
        StorageInfo storageInfo = (StorageInfo) obj;
        return this.messages == storageInfo.messages && this.mediaFiles == storageInfo.mediaFiles && this.mediaBytes == storageInfo.mediaBytes && this.databaseBytes == storageInfo.databaseBytes;
    }

    public final int hashCode() {
        // A 31-multiplier chain over messages, mediaFiles, mediaBytes and databaseBytes, in that
        // order. With values 1, 2, 3 and 4 it gives ((1*31+2)*31+3)*31+4 = 31810.
        return Long.hashCode(this.databaseBytes) + ((Long.hashCode(this.messages) * 31 + Long.hashCode(this.mediaFiles)) * 31 + Long.hashCode(this.mediaBytes)) * 31;
    }

    public final String toString() {
        return "StorageInfo(messages=" + this.messages + ", mediaFiles=" + this.mediaFiles + ", mediaBytes=" + this.mediaBytes + ", databaseBytes=" + this.databaseBytes + ")";
    }
}
