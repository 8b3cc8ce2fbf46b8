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
}
