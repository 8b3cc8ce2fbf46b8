package io.github.galtetor.walmobile.security

import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.core.crypto.Crypto
import io.github.galtetor.walmobile.core.crypto.DataReader
import io.github.galtetor.walmobile.core.crypto.DataWriter
import io.github.galtetor.walmobile.core.crypto.Kdf
import io.github.galtetor.walmobile.core.crypto.WrappedDek
import io.github.galtetor.walmobile.core.crypto.unwrapDek
import io.github.galtetor.walmobile.core.crypto.wrapDek
import io.github.galtetor.walmobile.store.OwnerRow
import io.github.galtetor.walmobile.store.Repo
import io.github.galtetor.walmobile.store.values

import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Owns the vault lifecycle: the state machine, setup, load, unlock/lock, password checks with
 * brute-force backoff, re-wrapping of the private key and the biometric wrap.
 *
 * The private key is stored sealed twice: under a password-derived key and under a recovery
 * key. A re-wrap writes all changed columns in a single owner update.
 */
class Vault(private val repo: Repo) {

    private val _state = MutableStateFlow<VaultState>(VaultState.Loading)
    val state: StateFlow<VaultState> = _state.asStateFlow()

    /** In-memory read [DataReader]; null while locked. Disposed on [lock]. */
    @Volatile var reader: DataReader? = null
        private set
    /** Writer for data encrypted to the owner's public key; set on [load] or [create] and
     *  kept while locked. */
    @Volatile var writer: DataWriter? = null
        private set

    /** The raw private key bytes while unlocked. Wiped on [lock]. */
    @Volatile private var privatePkcs8: ByteArray? = null

    /** Wall clock in milliseconds, used for backoff expiry and timestamps. */
    private val now: () -> Long = { System.currentTimeMillis() }

    private val lock = Any()

    // ── Brute-force backoff ─────────────────────────────────────────

    /** Failed-attempt → lockout charge.
     *
     * - Throws `rate_limited` while a lockout from an earlier attempt is still active.
     * - attempt < 5: no delay.
     * - attempt ≥ 5: 30 s × 2^(attempt − 5) (exponent capped at 7), capped at 1 h.
     * - Increments the failed-unlocks counter and sets lockedUntil.
     */
    private fun charge(row: OwnerRow) {
        val t = now()
        // The lockout is checked before the counter moves, so attempts made during an active
        // lockout neither count nor extend it. retryAfter rounds up to whole seconds, so 1 ms
        // remaining reports 1.
        row.lockedUntil?.let { until ->
            if (until > t) throw ApiException("rate_limited", "Too many wrong attempts.",
                retryAfter = ((until - t + 999) / 1000).toInt())
        }
        val attempt = row.failedUnlocks + 1
        // Worked numbers: attempt 5 gives 30 s, attempt 6 gives 60 s, attempt 11 gives 30000 shl 6
        // = 1,920,000 ms (32 min). Attempt 12 gives 3,840,000 ms, which the cap cuts to 3,600,000
        // ms (1 h).
        val delayMs = if (attempt >= 5) minOf(30_000L shl minOf(attempt - 5, 7), 3_600_000L) else 0L
        repo.updateOwner(values(
            "failed_unlocks" to attempt,
            "locked_until" to if (delayMs > 0) t + delayMs else null,
        ))
    }

    private fun resetFailures() =
        repo.updateOwner(values("failed_unlocks" to 0, "locked_until" to null))

    // ── Password verification ───────────────────────────────────────

    /** Verifies the password and returns the decrypted private key (PKCS#8), or throws:
     *  - `rate_limited` inside a lockout window.
     *  - `invalid_credentials` on a wrong password.
     *  - `internal` when the stored key cannot be decrypted.
     */
    private fun checkPassword(row: OwnerRow, password: String): ByteArray {
        // The attempt is charged before the KDF runs, so even a correct password counts until
        // resetFailures. A check that throws partway still leaves the attempt recorded.
        charge(row)
        System.nanoTime()
        // The row's own salt and logN are used, so keys sealed under older cost settings still
        // open.
        val dk = Kdf.passwordKeys(password, row.pwSalt, row.pwLogN)
        try {
            // Compare SHA-256 digests so the comparison runs in constant time.
            val authOk = MessageDigest.isEqual(
                MessageDigest.getInstance("SHA-256").digest(dk.ephPub),
                MessageDigest.getInstance("SHA-256").digest(row.pwAuthHash),
            ) && dk.ephPub.size == row.pwAuthHash.size
            if (!authOk) {
                repo.audit("unlock_failed")
                throw ApiException("invalid_credentials", "Wrong password.")
            }
            val priv = try {
                Crypto.openGcm(dk.wrapped, row.privkeyPw, PW_AAD)
            } catch (e: Exception) {
                throw ApiException("internal", "The stored key could not be decrypted.", cause = e)
            }
            // The counter resets only once the sealed key actually decrypts, not just when the
            // auth hash matches.
            resetFailures()
            return priv
        } finally {
            // Zero the derived key material unconditionally.
            dk.wipe()
        }
    }

    /** Dispose the reader, wipe the private key and move to [VaultState.Locked]. */
    fun lock() = synchronized(lock) {
        reader?.dispose()
        reader = null
        privatePkcs8?.fill(0)
        privatePkcs8 = null
        // Only Unlocked moves to Locked; calling lock in Loading or NoOwner leaves the state
        // unchanged.
        if (_state.value == VaultState.Unlocked) _state.value = VaultState.Locked
    }

    /**
     * The DataReader is built outside the lock. The vault takes ownership of priv, and callers
     * must not wipe it afterwards.
     */
    private fun open(priv: ByteArray, wrapped: ByteArray) {
        val d = DataReader(repo, Crypto.ecPrivate(priv), wrapped)
        synchronized(lock) {
            // Any previous reader and key are released before replacement, so a second unlock
            // leaves no stale key bytes behind.
            reader?.dispose()
            privatePkcs8?.fill(0)
            reader = d
            privatePkcs8 = priv
            _state.value = VaultState.Unlocked
        }
    }

    /** The singleton owner row, or a conflict if the app was not set up. */
    private fun owner(): OwnerRow = repo.owner ?: throw ApiException.conflict("The app is not set up yet.")

    /** The open read [DataReader]; throws a `locked` error when the vault is locked. */
    fun reader(): DataReader = reader ?: throw ApiException("locked", "The app is locked.")

    // ── Public API — state machine ──────────────────────────────────

    /** Reads the owner row, builds the writer once and moves from Loading/NoOwner to NoOwner or
     *  Locked. Safe to call repeatedly. */
    suspend fun load() {
        withContext(Dispatchers.IO) {
            val row = repo.owner
            synchronized(lock) {
                // The writer is built at most once; create sets it directly, so a later load keeps
                // that instance.
                if (row != null && writer == null) {
                    writer = DataWriter(repo, row.publicKey, now)
                }
                // Only Loading/NoOwner are advanced, so a repeated load never downgrades an
                // Unlocked or Locked vault.
                if (_state.value == VaultState.Loading || _state.value == VaultState.NoOwner) {
                    _state.value = if (row == null) VaultState.NoOwner else VaultState.Locked
                }
            }
        }
    }

    /** Verify the password and open the vault for use.
     *
     *  Throws `invalid_credentials` on a wrong password and a conflict when no owner is set up.
     *  Resets the failure count on success.
     */
    @Throws(ApiException::class)
    suspend fun unlock(password: String) {
        withContext(Dispatchers.IO) {
            val row = owner()
            val priv = checkPassword(row, password)
            repo.audit("unlock")
            open(priv, row.publicKey)
        }
    }

    /** Verify the password without opening the vault (to gate a sensitive action).
     *  Throws `invalid_credentials` on mismatch. */
    @Throws(ApiException::class)
    suspend fun verifyPassword(password: String) {
        withContext(Dispatchers.IO) {
            val row = owner()   // throws ApiException on unset; no secret yet
            val priv = checkPassword(row, password)
            // The key is not kept here, so it is zeroed immediately.
            priv.fill(0)
        }
    }

    /** Verifies [password] and replaces the recovery key; returns the new key's display form. */
    @Throws(ApiException::class)
    suspend fun rotateRecoveryKey(password: String): String = withContext(Dispatchers.IO) {
        val priv = checkPassword(owner(), password)
        try {
            val recoveryKey = generate()
            val recoveryBytes = recoveryKey.bytes
            val rSalt = Crypto.random(32)
            val rk = Kdf.recoveryKeys(recoveryBytes, rSalt)
            // Only the recovery columns change; the password seal and biometric wrap stay valid.
            repo.updateOwner(values(
                "privkey_recovery" to Crypto.sealGcm(rk.wrapped, priv, RECOVERY_AAD),
                "recovery_salt" to rSalt,
                "recovery_auth_hash" to rk.ephPub,
            ))
            rk.wipe()
            recoveryBytes.fill(0)
            repo.scrub()
            repo.audit("recovery_key_rotated")
            recoveryKey.display
        } finally {
            // The finally block zeroes the key on every path, including a failed update.
            priv.fill(0)
        }
    }

    /** Verifies [current] and re-wraps the private key under [newPassword]. The recovery key and
     *  the biometric wrap stay valid. Throws `validation` for a weak new password. */
    @Throws(ApiException::class)
    suspend fun changePassword(current: String, newPassword: String) {
        withContext(Dispatchers.IO) {
            Kdf.policyError(newPassword)?.let { throw ApiException.validation(it) }
            val priv = checkPassword(owner(), current)
            try {
                rewrap(priv, newPassword, newRecoveryKey = false, dropBiometric = false)
                repo.audit("password_changed")
            } finally {
                priv.fill(0)
            }
        }
    }

    /** Forgot password: opens the private key with [recoveryKey] (its display form), re-wraps it
     *  under [newPassword] and a fresh recovery key, drops the biometric wrap and opens the vault.
     *  Returns the new recovery key's display form. A wrong key is charged like a wrong password.
     */
    @Throws(ApiException::class)
    suspend fun recoverAndRotate(recoveryKey: String, newPassword: String): String = withContext(Dispatchers.IO) {
        Kdf.policyError(newPassword)?.let { throw ApiException.validation(it) }
        val row = owner()
        val recoveryBytes = parseRecoveryKey(recoveryKey)
        charge(row)
        val rk = Kdf.recoveryKeys(recoveryBytes, row.recoverySalt)
        recoveryBytes.fill(0)
        val priv = try {
            if (!MessageDigest.isEqual(rk.ephPub, row.recoveryAuthHash)) {
                repo.audit("recover_failed")
                throw ApiException("invalid_credentials", "Wrong recovery key.")
            }
            try {
                Crypto.openGcm(rk.wrapped, row.privkeyRecovery, RECOVERY_AAD)
            } catch (e: Exception) {
                throw ApiException("internal", "The stored key could not be decrypted.", cause = e)
            }
        } finally {
            rk.wipe()
        }
        resetFailures()
        val display = try {
            rewrap(priv, newPassword, newRecoveryKey = true, dropBiometric = true)!!
        } catch (e: Exception) {
            priv.fill(0)
            throw e
        }
        repo.audit("recovered")
        open(priv, row.publicKey)
        display
    }

    // ── biometrics ─────────────────────────────────────────────

    /** A copy of the private key (PKCS#8) while unlocked, for the biometric wrap; the caller wipes it. */
    fun privateKey(): ByteArray =
        synchronized(lock) { privatePkcs8?.copyOf() } ?: throw ApiException("locked", "The app is locked.")

    suspend fun privkeyBio(): ByteArray? = withContext(Dispatchers.IO) { repo.owner?.privkeyBio }

    /** Unlocks with the private key released by the biometric prompt. A random test key is
     *  wrapped to the owner's public key and must unwrap to the same bytes. */
    @Throws(ApiException::class)
    suspend fun unlockBiometric(privkeyBio: ByteArray) {
        withContext(Dispatchers.IO) {
            val row = owner()
            // A fresh random test key each time means a stored wrap cannot be replayed as proof.
            val tk = Crypto.random(32)
            val bioWrapped = wrapDek(row.publicKey, tk)
            // A wrong or malformed key fails the round trip and is reported as invalid_credentials.
            val match = try {
                val bioDek = unwrapDek(Crypto.ecPrivate(privkeyBio), row.publicKey, bioWrapped)
                bioDek.contentEquals(tk)
            } catch (e: Exception) {
                throw ApiException("invalid_credentials", "Fingerprint unlock failed. Use your password.",
                    cause = e)
            }
            if (!match) throw ApiException("invalid_credentials", "Fingerprint unlock failed. Use your password.")
            // A biometric unlock is never charged, yet it still clears the password failure
            // counter.
            resetFailures()
            repo.audit("unlock_biometric")
            // privkeyBio is handed to the vault as the live private key, so the caller must not
            // wipe it.
            open(privkeyBio, row.publicKey)
        }
    }

    // ── Create + re-wrap ────────────────────────────────────────────

    /** First-run setup: generate an EC key pair, seal its private key twice (under the
     *  password-derived key and a fresh recovery key), insert the singleton owner row and open
     *  the vault. Returns the recovery key's display form.
     */
    @Throws(ApiException::class)
    suspend fun create(password: String): String = withContext(Dispatchers.IO) {
        Kdf.policyError(password)?.let { throw ApiException.validation(it) }
        // Quick check so a repeated setup fails before key generation; the INSERT OR IGNORE
        // below is the atomic backstop.
        val already = repo.db.rawQuery("SELECT 1 FROM owner WHERE id = 1", emptyArray())
            .use { it.moveToFirst() }
        if (already) throw ApiException.conflict("The app is already set up.")
        val keys = Crypto.generateEc()          // .ephPub = private key (PKCS#8), .wrapped = public key
        val pwSalt = Crypto.random(32)
        // The cost 15 is stored as pw_log_n, so checkPassword reads it back rather than relying on
        // this constant.
        val dk = Kdf.passwordKeys(password, pwSalt, 15)
        val recoveryKey = generate()
        val recoveryBytes = recoveryKey.bytes
        val rSalt = Crypto.random(32)
        val rk = Kdf.recoveryKeys(recoveryBytes, rSalt)
        val now = now()
        // INSERT OR IGNORE keeps a concurrent setup from being overwritten; anything but one
        // inserted row is a conflict.
        val inserted = repo.exec(
            """INSERT OR IGNORE INTO owner (id, pw_salt, pw_auth_hash, pw_log_n, public_key, privkey_pw, privkey_recovery,
             recovery_salt, recovery_auth_hash, created_at, password_changed_at) VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            *arrayOf(pwSalt, dk.ephPub, 15, keys.wrapped,
                Crypto.sealGcm(dk.wrapped, keys.ephPub, PW_AAD),
                Crypto.sealGcm(rk.wrapped, keys.ephPub, RECOVERY_AAD),
                rSalt, rk.ephPub, now, now)
        ) == 1
        // The wipes run whether or not the row was inserted, before the conflict is thrown.
        dk.wipe()                   // zero the derived password/recovery wrap keys.
        rk.wipe()
        recoveryBytes.fill(0)       // zero the raw recovery key bytes.
        if (!inserted) throw ApiException.conflict("The app is already set up.")
        repo.audit("setup")
        // The writer is set under the lock so it is visible alongside the state change in open.
        synchronized(lock) { writer = DataWriter(repo, keys.wrapped, this@Vault.now) }
        open(keys.ephPub, keys.wrapped)
        recoveryKey.display
    }

    /** Re-wraps [priv] under [password] with a fresh salt. With [newRecoveryKey] it is also
     *  sealed under a freshly generated recovery key, whose display form is returned; with
     *  [dropBiometric] the stored biometric wrap is cleared. All columns go in one update.
     */
    fun rewrap(priv: ByteArray, password: String, newRecoveryKey: Boolean, dropBiometric: Boolean): String? {
        // A fresh salt means the previous pw_auth_hash no longer matches, so the old password
        // stops working once the update lands.
        val pwSalt = Crypto.random(32)
        val dk = Kdf.passwordKeys(password, pwSalt, 15)
        val update = values(
            "pw_salt" to pwSalt,
            "pw_auth_hash" to dk.ephPub,
            "pw_log_n" to 15,
            "privkey_pw" to Crypto.sealGcm(dk.wrapped, priv, PW_AAD),
            "password_changed_at" to now(),
        )
        var rk: WrappedDek? = null
        var display: String? = null
        if (newRecoveryKey) {
            val recoveryKey = generate()
            val recoveryBytes = recoveryKey.bytes
            val rSalt = Crypto.random(32)
            rk = Kdf.recoveryKeys(recoveryBytes, rSalt)
            update.put("privkey_recovery", Crypto.sealGcm(rk.wrapped, priv, RECOVERY_AAD))
            update.put("recovery_salt", rSalt)
            update.put("recovery_auth_hash", rk.ephPub)
            recoveryBytes.fill(0)
            display = recoveryKey.display
        }
        // Clearing the biometric wrap is part of the same update, so no state exists where it
        // survives a password change it should not.
        if (dropBiometric) update.putNull("privkey_bio")
        try {
            repo.updateOwner(update)
        } finally {
            // The derived keys are zeroed even when the update throws.
            dk.wipe()
            rk?.wipe()
        }
        // scrub runs only after a successful update, since an exception from updateOwner skips it.
        repo.scrub()
        return display
    }

    // ── Biometric enroll ────────────────────────────────────────────

    /** Stores the biometric-sealed private key, or clears it when [value] is null. */
    suspend fun storeBiometric(value: ByteArray?) = withContext(Dispatchers.IO) {
        repo.updateOwner(values("privkey_bio" to value))
        repo.scrub()
        repo.audit(if (value != null) "biometric_enabled" else "biometric_disabled")
    }

    companion object {
        // Associated data binding each sealed copy of the private key to its purpose.
        private const val PW_AAD = "walm/v1|privkey|password"
        /**
         * Distinct associated data means a blob sealed for one purpose fails to open as the other,
         * even if the derived keys were equal.
         */
        private const val RECOVERY_AAD = "walm/v1|privkey|recovery"
    }
}
