/*
 * An immutable holder for one audit record: a numeric id, a long timestamp, an event string and a
 * detail string.
 */
package io.github.galtetor.walmobile.store;

public final class AuditRow {
    public final long id;
    public final long ts;
    public final String event;
    public final String detail;

    public AuditRow(long id, long ts, String event, String detail) {
        this.id = id;
        this.ts = ts;
        this.event = event;
        this.detail = detail;
    }
}
