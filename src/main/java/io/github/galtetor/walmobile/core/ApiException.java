package io.github.galtetor.walmobile.core;

import java.util.Objects;

public final class ApiException extends Exception {
    public final String code;
    public final String message;
    public final Integer retryAfter;

    /**
     * Mask bit 16 drops the cause and bit 8 drops retryAfter; message must be non-null.
     */
    public ApiException(String code, String message, Integer retryAfter, Exception cause, int mask) {
        super(Objects.requireNonNull(message), (mask & 16) == 0 ? cause : null);
        this.code = code;
        this.message = message;
        this.retryAfter = (mask & 8) == 0 ? retryAfter : null;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }

    public final String getUserMessage() {
        String wait;
        String message = this.message;
        Integer retryAfter = this.retryAfter;
        // A null, zero or negative retryAfter returns the plain message.
        if(retryAfter != null && ((int)retryAfter) > 0) {
            int seconds = (int)retryAfter;
            // Rounded to the nearest minute or hour
            if(seconds < 90) {
                wait = seconds + "s";
            }
            else if(seconds < 5400) {
                // Adding 30 rounds to the nearest minute, e.g. 150 s gives 180 / 60 = 3 min.
                wait = ((seconds + 30) / 60) + " min";
            }
            else {
                // Adding 1800 rounds to the nearest hour, e.g. 5400 s gives 7200 / 3600 = 2 h.
                wait = ((seconds + 1800) / 3600) + " h";
            }
            return message + " (try again in " + wait + ")";
        }
        return message;
    }

    /** The request clashes with the app's state, e.g. setting up an app that is set up. */
    public static ApiException conflict(String message) {
        return new ApiException("conflict", message, null, null, 24);
    }

    /** The input breaks a rule; the message says which. */
    public static ApiException validation(String message) {
        return new ApiException("validation", message, null, null, 24);
    }

    /** Nothing is stored under the given id; what names the kind of thing, e.g. "Media". */
    public static ApiException notFound(String what) {
        return new ApiException("not_found", what + " not found.", null, null, 24);
    }
}
