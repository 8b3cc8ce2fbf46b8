/*
 * Opens sealed fields in three steps: it reads the data key id from the 5-byte header, fetches and
 * unwraps that key from data_keys once and caches it, then decrypts the rest with AES-GCM. The AAD
 * binds the field's table, column, row and header, so a blob moved to another row or column, or
 * one with an altered header, fails to open. The cache and the disposed flag share one lock, so
 * dispose cannot interleave with a lookup.
 */
package io.github.galtetor.walmobile.core.crypto

import io.github.galtetor.walmobile.store.Repo

import java.security.PrivateKey

/**
 * Reads data sealed by [DataWriter] while the vault is unlocked: unwraps DEKs from data_keys
 * with the owner's private key and keeps them until [dispose].
 */
class DataReader(private val repo: Repo, private val privateKey: PrivateKey, private val publicKeyDer: ByteArray) {
    /**
     * Unwrapped keys by data_keys id. key returns these cached arrays themselves, not copies, and
     * dispose wipes them.
     */
    private val keys = HashMap<Int, ByteArray>()
    private var disposed = false

    /** The DEK with data_keys id [keyId]; throws [CryptoException] when it is unknown or after [dispose]. */
    fun key(keyId: Int): ByteArray = synchronized(keys) {
        if (disposed) throw CryptoException("the vault is locked")
        keys[keyId]?.let { return it }
        val w = repo.db.rawQuery("SELECT eph_pub, wrapped FROM data_keys WHERE id = ?", arrayOf(keyId.toString())).use { c ->
            if (c.moveToFirst()) WrappedDek(c.getBlob(0), c.getBlob(1)) else null
        } ?: throw CryptoException("unknown data key $keyId")
        unwrapDek(privateKey, publicKeyDer, w).also { keys[keyId] = it }
    }

    /** Opens a field sealed by [DataWriter.seal] for [ref]. */
    fun open(ref: FieldRef, blob: ByteArray): ByteArray {
        // fieldKeyId checks the version and length before any slicing, so a short or foreign blob
        // throws CryptoException first.
        val keyId = fieldKeyId(blob)
        val header = blob.copyOfRange(0, FIELD_HEADER_LEN)
        return Crypto.openGcm(key(keyId), blob.copyOfRange(FIELD_HEADER_LEN, blob.size),
            fieldAad(ref.table, ref.column, ref.rowId, header))
    }

    /** Opens a text field; null stays null. */
    fun text(ref: FieldRef, blob: ByteArray?): String? = blob?.let { String(open(ref, it), Charsets.UTF_8) }

    /** Wipes every unwrapped DEK; the reader refuses further use. */
    fun dispose() = synchronized(keys) {
        keys.values.forEach { it.fill(0) }
        keys.clear()
        disposed = true
    }
}
