/*
 * An exception for data that fails to seal or open. It is a GeneralSecurityException, so callers
 * of the security APIs can catch both with one handler.
 */
package io.github.galtetor.walmobile.core.crypto

import java.security.GeneralSecurityException

/**
 * With no arguments it carries the message "decryption failed" and no cause.
 */
class CryptoException : GeneralSecurityException {

    /**
     * Creates a {@code CryptoException} with the given detail message and
     * cause. Bit 1 of {@code mask} uses the default message instead of
     * {@code message}; bit 2 drops the cause.
     */
    // For example, mask 3 gives "decryption failed" with no cause, and mask 0 keeps both
    // arguments.
    constructor(message: String = "decryption failed", cause: GeneralSecurityException? = null) : super(message, cause)

    /**
     * Accepts any Throwable as the cause, not only a GeneralSecurityException.
     */
    constructor(message: String, cause: Throwable?) : super(message, cause)
}
