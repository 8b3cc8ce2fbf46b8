/*
 * Enum pairing Live and History with a lowercase db name.
 */
package io.github.galtetor.walmobile.engine;

public enum Source {
    Live("live"),
    History("history");

    /**
     * Live holds "live" and History holds "history".
     */
    public final String db;

    Source(String db) {
        this.db = db;
    }
}
