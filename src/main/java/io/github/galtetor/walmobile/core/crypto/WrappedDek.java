package io.github.galtetor.walmobile.core.crypto;

import java.util.Arrays;

/** A wrapped DEK. */
public final class WrappedDek {
    /** Ephemeral public key. */
    public final byte[] ephPub;
    /** Wrapped key bytes. */
    public final byte[] wrapped;

    /**
     * The arrays are kept without copying, so wipe() also zeroes the caller's arrays.
     */
    public WrappedDek(byte[] ephPub, byte[] wrapped) {
        this.ephPub = ephPub;
        this.wrapped = wrapped;
    }

    /** Zero both byte arrays in place. */
    public void wipe() {
        // Throws NullPointerException if either array is null.
        Arrays.fill(ephPub, (byte) 0);
        Arrays.fill(wrapped, (byte) 0);
    }
}
