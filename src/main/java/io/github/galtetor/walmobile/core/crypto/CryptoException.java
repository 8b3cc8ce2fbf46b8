package io.github.galtetor.walmobile.core.crypto;

import java.security.GeneralSecurityException;

public final class CryptoException extends GeneralSecurityException {

    /**
     * Creates a {@code CryptoException} with the given detail message and
     * cause. Bit 1 of {@code mask} uses the default message instead of
     * {@code message}; bit 2 drops the cause.
     */
    public CryptoException(String message, GeneralSecurityException cause, int mask) {
        // For example, mask 3 gives "decryption failed" with no cause, and mask 0 keeps both
        // arguments.
        super((mask & 1) != 0 ? "decryption failed" : message, (mask & 2) != 0 ? null : cause); }


        /**
         * Accepts any Throwable as the cause, not only a GeneralSecurityException.
         */
        public CryptoException(String message, Throwable cause) {
            super(message, cause);
        }
    }
