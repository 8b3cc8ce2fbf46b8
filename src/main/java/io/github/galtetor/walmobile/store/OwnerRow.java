/*
 * Holds the owner record: salt, hash and key byte arrays, the int pwLogN, a failed-unlock count
 * and a nullable lockedUntil time.
 */
package io.github.galtetor.walmobile.store;

public final class OwnerRow {
    public final byte[] pwSalt;
    public final byte[] pwAuthHash;
    public final int pwLogN;
    public final byte[] publicKey;
    public final byte[] privkeyPw;
    public final byte[] privkeyRecovery;
    public final byte[] recoverySalt;
    public final byte[] recoveryAuthHash;
    public final byte[] privkeyBio;
    public final int failedUnlocks;
    /**
     * A nullable Long, unlike failedUnlocks, which is a primitive int and so always has a value.
     */
    public final Long lockedUntil;

    /**
     * Byte arrays are stored by reference, not copied, so the caller and this row share them.
     */
    public OwnerRow(byte[] pwSalt, byte[] pwAuthHash, int pwLogN, byte[] publicKey, byte[] privkeyPw, byte[] privkeyRecovery, byte[] recoverySalt, byte[] recoveryAuthHash, byte[] privkeyBio, int failedUnlocks, Long lockedUntil, long createdAt, long updatedAt) {
        this.pwSalt = pwSalt;
        this.pwAuthHash = pwAuthHash;
        this.pwLogN = pwLogN;
        this.publicKey = publicKey;
        this.privkeyPw = privkeyPw;
        this.privkeyRecovery = privkeyRecovery;
        this.recoverySalt = recoverySalt;
        this.recoveryAuthHash = recoveryAuthHash;
        this.privkeyBio = privkeyBio;
        this.failedUnlocks = failedUnlocks;
        this.lockedUntil = lockedUntil;
    }
}
