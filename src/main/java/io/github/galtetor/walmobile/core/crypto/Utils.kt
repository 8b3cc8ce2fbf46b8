/*
 * Shared pieces of the field format and of key wrapping. They cover the header layout with its
 * big-endian id, the AAD strings that bind a sealed value to its place, and an ECDH-plus-HKDF
 * scheme that wraps a DEK to a P-256 public key. wrapDek and unwrapDek derive the same
 * key-encryption key from the ephemeral public key on both sides, and both wipe the shared secret
 * and the derived key after use.
 */
package io.github.galtetor.walmobile.core.crypto

import java.security.PrivateKey

/** Version byte of a sealed field; the header is `version[1] ‖ key id be u32[4]`. */
const val FIELD_VERSION: Byte = 1

/** Length of a sealed field's header, which also goes into its AAD. */
const val FIELD_HEADER_LEN = 5

private const val DEK_INFO = "walm/v1/dek"

/** Reads 4 bytes at [off] as a big-endian unsigned 32-bit value (returned in an Int). */
fun u32be(b: ByteArray, off: Int): Int =
    ((b[off].toInt() and 0xff) shl 24) or ((b[off + 1].toInt() and 0xff) shl 16) or
        ((b[off + 2].toInt() and 0xff) shl 8) or (b[off + 3].toInt() and 0xff)

/** The low 32 bits of [v] as 4 big-endian bytes. */
fun u32beBytes(v: Long): ByteArray =
    byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

/** The data_keys id named by a sealed field's header. */
fun fieldKeyId(blob: ByteArray): Int {
    // A size of five bytes or less is rejected: such a blob holds at most a header, and a sealed
    // field always carries ciphertext after it.
    if (blob.size <= FIELD_HEADER_LEN || blob[0] != FIELD_VERSION) throw CryptoException("bad field header")
    // Example: the bytes 01 00 00 01 2C give key id 300.
    return u32be(blob, 1)
}

/** AAD of a sealed field: where it lives (table, column, row) and its 5-byte header. */
fun fieldAad(table: String, column: String, rowId: String, header: ByteArray): ByteArray =
    "walm/v1|field|$table|$column|$rowId|".toByteArray(Charsets.UTF_8) + header

/**
 * Binds a wrapped DEK to both public keys, so it fails to open if it is moved to another recipient
 * or paired with another ephemeral key.
 */
private fun dekAad(ephPub: ByteArray, publicKeyDer: ByteArray): ByteArray =
    "walm/v1|dek|".toByteArray(Charsets.UTF_8) + ephPub + publicKeyDer

/**
 * Wraps [dek] to the owner's public key: an ephemeral P-256 key agrees a secret with it, HKDF
 * turns that into a one-time key, and AES-GCM seals the DEK. Returns the ephemeral public key
 * (X.509) and the sealed DEK, as data_keys stores them (eph_pub, wrapped).
 */
fun wrapDek(publicKeyDer: ByteArray, dek: ByteArray): WrappedDek {
    val eph = Crypto.generateEc()           // .ephPub = private key (PKCS#8), .wrapped = public key
    val shared = Crypto.ecdh(Crypto.ecPrivate(eph.ephPub), Crypto.ecPublic(publicKeyDer))
    // The ephemeral public key goes into the derivation, so each wrap gets its own key-encryption
    // key.
    val kek = Crypto.hkdf(shared, eph.wrapped, DEK_INFO)
    try {
        return WrappedDek(eph.wrapped, Crypto.sealGcm(kek, dek, dekAad(eph.wrapped, publicKeyDer), Crypto.random(12)))
    } finally {
        // The secret material is wiped whether sealing succeeded or threw; only the ephemeral
        // public key and the sealed DEK are returned.
        shared.fill(0)
        kek.fill(0)
        eph.ephPub.fill(0)
    }
}

/** Reverses [wrapDek] with the owner's private key; a wrong key or altered bytes throw [CryptoException]. */
fun unwrapDek(privateKey: PrivateKey, publicKeyDer: ByteArray, w: WrappedDek): ByteArray {
    // The same agreement from the other side: the owner's private key with the stored ephemeral
    // public key gives the secret that wrapDek derived.
    val shared = Crypto.ecdh(privateKey, Crypto.ecPublic(w.ephPub))
    val kek = Crypto.hkdf(shared, w.ephPub, DEK_INFO)
    try {
        return Crypto.openGcm(kek, w.wrapped, dekAad(w.ephPub, publicKeyDer))
    } finally {
        shared.fill(0)
        kek.fill(0)
    }
}
