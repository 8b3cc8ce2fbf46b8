/*
 * A pagination position made of a timestamp and a rowid. encode writes it as "ts_rowid", and RE
 * accepts that form. For example, PageCursor(123, 42) encodes to "123_42", which RE matches.
 */
package io.github.galtetor.walmobile.store;

import kotlin.text.Regex;

public final class PageCursor {
    /**
     * Sixteen digits stay below Long.MAX_VALUE, which has nineteen digits, so each matched part
     * fits a long. Negative values encode with a minus sign and do not match.
     */
    public static final Regex RE = new Regex("^(\\d{1,16})_(\\d{1,16})$");
    public final long ts;
    public final long rowid;

    public PageCursor(long ts, long rowid) {
        this.ts = ts;
        this.rowid = rowid;
    }

    public final String encode() {
        return this.ts + "_" + this.rowid;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PageCursor)) {
            return false;
        }
        PageCursor pageCursor = (PageCursor) obj;
        return this.ts == pageCursor.ts && this.rowid == pageCursor.rowid;
    }

    public final int hashCode() {
        // Uses ts * 31 + rowid on the long hashes. For example, ts 2 and rowid 5 give 67.
        return Long.hashCode(this.rowid) + (Long.hashCode(this.ts) * 31);
    }

    public final String toString() {
        return "PageCursor(ts=" + this.ts + ", rowid=" + this.rowid + ")";
    }
}
