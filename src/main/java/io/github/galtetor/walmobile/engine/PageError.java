/*
 * Exception with a message and an optional code.
 */
package io.github.galtetor.walmobile.engine;

public final class PageError extends Exception {
    public final String code;

    public PageError(String message) {
        super(message);
        // The one-argument form always leaves code null.
        this.code = null;
    }

    public PageError(String message, String code) {
        super(message);
        this.code = code;
    }
}
