/*
 * Wraps the platform crypto API for AES-256-GCM sealing and opening, HKDF-SHA256 over HMAC-SHA256,
 * and P-256 key generation, parsing and ECDH. sealGcm puts the 12-byte nonce in front of the
 * ciphertext and 16-byte tag, and openGcm reads the nonce back from that prefix, so both must keep
 * this layout. The DER bytes from generateEc are what ecPrivate and ecPublic parse into keys for
 * ecdh. The only shared state is the SecureRandom behind nonces and key generation.
 */
package io.github.galtetor.walmobile.core.crypto

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Low-level primitives over the platform crypto API. */
object Crypto {
    val rng = SecureRandom()

    /**
     * Returns n fresh random bytes; a negative n throws.
     */
    fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    /** AES-256-GCM with AAD. Output layout: `nonce(12) ‖ ct ‖ tag(16)`. */
    fun sealGcm(key: ByteArray, plain: ByteArray, aad: String): ByteArray =
        sealGcm(key, plain, aad.toByteArray(Charsets.UTF_8), random(12))

    /** Variant with a caller-chosen nonce. */
    fun sealGcm(key: ByteArray, plain: ByteArray, aad: ByteArray, nonce: ByteArray): ByteArray {
        // Only 32-byte keys are accepted, so a 16-byte key fails here instead of selecting
        // AES-128.
        require(key.size == 32) { "bad key length" }
        require(nonce.size == 12) { "bad nonce length" }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag means doFinal appends 16 bytes: 5 plaintext bytes return 12 + 5 + 16 = 33
        // bytes.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad)
        return nonce + c.doFinal(plain)
    }

    fun openGcm(key: ByteArray, sealed: ByteArray, aad: String): ByteArray =
        openGcm(key, sealed, aad.toByteArray(Charsets.UTF_8))

    @JvmStatic
    fun openGcm(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray {
        if (key.size != 32) throw CryptoException("bad key length")
        // An empty plaintext seals to exactly 28 bytes, so anything shorter cannot be a sealed
        // message.
        if (sealed.size < 12 + 16) throw CryptoException("ciphertext too short")
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The nonce is read from the first 12 bytes, and the rest is decrypted as ciphertext
            // plus tag.
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
            c.updateAAD(aad)
            c.doFinal(sealed, 12, sealed.size - 12)
        } catch (e: GeneralSecurityException) {
            // A wrong key, different AAD or altered byte fails the tag check and reaches the
            // caller as CryptoException.
            throw CryptoException(cause = e)
        }
    }

    /** HKDF-SHA256, output capped at 32 bytes. Empty salt means zeroes, per RFC 5869. */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        // An empty salt becomes 32 zero bytes.
        val saltKey = if (salt.isEmpty()) ByteArray(32) else salt
        val prk = hmacSha256(saltKey, ikm)
        var t = byteArrayOf()
        val infoBytes = info.toByteArray(Charsets.UTF_8)
        val okm = ByteArray(32)
        var pos = 0
        var i = 1
        // HMAC-SHA256 yields 32 bytes, so one round fills okm: T(1) = HMAC(prk, info ‖ 0x01).
        while (pos < 32) {
            t = hmacSha256(prk, t + infoBytes + byteArrayOf(i.toByte()))
            val n = minOf(t.size, 32 - pos)
            System.arraycopy(t, 0, okm, pos, n)
            pos += n
            i++
        }
        // The intermediate key is wiped, but okm is returned to the caller.
        java.util.Arrays.fill(prk, 0)
        return okm
    }

    /** Empty key means an empty salt in [hkdf], which the spec maps to a zero key. */
    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(if (key.isEmpty()) ByteArray(32) else key, "HmacSHA256"))
        return m.doFinal(data)
    }

    /** Generates a fresh P-256 keypair and returns DER-encoded bytes via [WrappedDek]. */
    fun generateEc(): WrappedDek {
        val g = KeyPairGenerator.getInstance("EC")
        // The private key is PKCS#8 DER and the public key X.509 DER, the forms ecPrivate and
        // ecPublic parse.
        g.initialize(ECGenParameterSpec("secp256r1"), rng)
        val kp = g.generateKeyPair()
        return WrappedDek(kp.private.encoded!!, kp.public.encoded!!)
    }

    /** ECDH: our private key and their public key to the shared secret. */
    fun ecdh(priv: PrivateKey, pub: PublicKey): ByteArray {
        return try {
            val ka = KeyAgreement.getInstance("ECDH")
            ka.init(priv)
            // Two-party ECDH has a single phase, so it is marked last.
            ka.doPhase(pub, true)
            ka.generateSecret()
        } catch (e: GeneralSecurityException) {
            throw CryptoException("key agreement failed", e)
        }
    }

    fun ecPrivate(der: ByteArray): PrivateKey = try {
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))
    } catch (e: GeneralSecurityException) { throw CryptoException("bad private key", e) }

    fun ecPublic(der: ByteArray): PublicKey = try {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
    } catch (e: GeneralSecurityException) { throw CryptoException("bad public key", e) }
}
