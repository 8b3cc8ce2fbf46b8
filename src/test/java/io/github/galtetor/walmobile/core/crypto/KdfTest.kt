/*
 * Checks the password policy's limits and the derivation of password keys against an scrypt test
 * vector. The expected HKDF output is rebuilt with the platform's HmacSHA256.
 */
package io.github.galtetor.walmobile.core.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KdfTest {
    @Test
    fun passwordPolicyRefusesShortLongCommonAndRepetitive() {
        val short = "Password must be at least 8 characters."
        // Length limits: seven characters is one short of the minimum, and 64 × 4 = 256 characters
        // passes while one more fails.
        assertEquals(short, Kdf.policyError("abc1234"))
        // Code points are counted: seven emoji are seven characters, not fourteen.
        assertEquals(short, Kdf.policyError("\uD83D\uDE00".repeat(7)))
        assertEquals("Password must be at most 256 characters.", Kdf.policyError("abcd".repeat(64) + "e"))
        assertNull(Kdf.policyError("abcd".repeat(64)))
        val common = "This password is too common."
        assertEquals(common, Kdf.policyError("PassWord1"))
        // Full-width letters are the same text after NFKC.
        assertEquals(common, Kdf.policyError("\uFF50\uFF41\uFF53\uFF53\uFF57\uFF4F\uFF52\uFF44"))
        val repetitive = "Password is too repetitive."
        // Both refused inputs have at most two distinct characters once case is ignored; abcdabcd
        // has four and passes.
        assertEquals(repetitive, Kdf.policyError("aAbBaAbB"))
        assertEquals(repetitive, Kdf.policyError("\uD83D\uDE00".repeat(8)))
        assertNull(Kdf.policyError("abcdabcd"))
    }

    /** scrypt (r = 8, p = 1) against RFC 7914's N = 16384 vector; the keys are HKDF of its first 32 bytes. */
    @Test
    fun passwordKeysAreHkdfOfScryptRfc7914Vector() {
        val salt = "SodiumChloride".toByteArray()
        val scrypt = hex("7023bdcb3afd7348461c06cd81fd38ebfda8fbba904f8e3ea9b543f6545da1f2")
        // The last argument, 14, is log2 of N: 2^14 = 16384, the vector's cost.
        val keys = Kdf.passwordKeys("pleaseletmein", salt, 14)
        // ephPub must equal HKDF with the auth label and wrapped must equal HKDF with the kek
        // label, both over the same scrypt output and salt.
        assertArrayEquals(hkdf(scrypt, salt, "walm/v1/auth"), keys.ephPub)
        assertArrayEquals(hkdf(scrypt, salt, "walm/v1/kek"), keys.wrapped)
    }

    /**
     * One-shot HMAC-SHA256 of data under key, giving 32 bytes; hkdf uses it for both the extract
     * step and the first expand block.
     */
    private fun hmac(key: ByteArray, data: ByteArray) =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /** RFC 5869 with one block of output. */
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: String) = hmac(hmac(salt, ikm), info.toByteArray() + 1)

    /**
     * Reads two hex digits per byte; with an odd length, the last digit is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
