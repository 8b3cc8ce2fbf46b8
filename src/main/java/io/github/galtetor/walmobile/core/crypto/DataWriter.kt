/*
 * Encrypts fields for storage using only the public key. fileKey keeps one random 32-byte DEK in
 * memory, wraps each new one to the public key and inserts it into data_keys; the row id then goes
 * into every field header. seal puts that header in front, encrypts under a fresh 12-byte nonce,
 * and binds the field's location and header as AAD so that DataReader checks both.
 */
package io.github.galtetor.walmobile.core.crypto

import io.github.galtetor.walmobile.store.Repo
import io.github.galtetor.walmobile.store.values

/**
 * Seals logged data to the owner's public key, so logging runs while the app is locked: each
 * field goes under a data key (DEK) that is wrapped to the public key in data_keys and can only
 * be unwrapped again with the private key ([DataReader]). A new DEK is made on first use and
 * after [DEK_LIFETIME_MS].
 */
class DataWriter(private val repo: Repo, private val publicKeyDer: ByteArray, private val now: () -> Long) {
    private val lock = Any()
    private var keyId = 0
    private var dek: ByteArray? = null
    private var dekCreatedAt = 0L

    /** The DEK in use and its data_keys id; the key is a copy the caller may wipe. */
    fun fileKey(): Pair<Int, ByteArray> = synchronized(lock) {
        val t = now()
        val k = dek
        // Reuses the DEK while it is younger than DEK_LIFETIME_MS: a key made at t=0 serves until
        // t=86,399,999, and the call at 86,400,000 makes a new one.
        if (k != null && t - dekCreatedAt < DEK_LIFETIME_MS) return keyId to k.copyOf()
        val fresh = Crypto.random(32)
        val w = wrapDek(publicKeyDer, fresh)
        // The new key is stored before the old one is wiped, so if the insert throws, the previous
        // DEK and its id stay in use.
        val id = repo.db.insertOrThrow("data_keys", null,
            values("eph_pub" to w.ephPub, "wrapped" to w.wrapped, "created_at" to t))
        k?.fill(0)
        dek = fresh
        keyId = id.toInt()
        dekCreatedAt = t
        keyId to fresh.copyOf()
    }

    /** Seals [plain] for [ref]: `version[1] ‖ key id[4] ‖ nonce ‖ ct ‖ tag`, with [ref] and the header as AAD. */
    fun seal(ref: FieldRef, plain: ByteArray): ByteArray {
        val (id, key) = fileKey()
        try {
            // For example, key id 7 gives the header 01 00 00 00 07.
            val header = byteArrayOf(FIELD_VERSION) + u32beBytes(id.toLong())
            return header + Crypto.sealGcm(key, plain, fieldAad(ref.table, ref.column, ref.rowId, header), Crypto.random(12))
        } finally {
            key.fill(0)
        }
    }

    /** Seals a text field as UTF-8; null stays null. */
    fun seal(ref: FieldRef, text: String?): ByteArray? = text?.let { seal(ref, it.toByteArray(Charsets.UTF_8)) }

    companion object {
        /** A DEK seals fields for a day at most. */
        const val DEK_LIFETIME_MS = 24L * 60 * 60 * 1000
    }
}
