package io.github.galtetor.walmobile.core.crypto

import java.text.Normalizer

object Kdf {
    val COMMON = setOf(
        "password", "password1", "password12", "password123", "password1234",
        "12345678", "123456789", "1234567890", "qwertyuiop", "qwerty123",
        "iloveyou", "letmein1", "11111111", "00000000", "abcdefgh",
        "whatsapp", "whatsapp1", "passw0rd", "changeme", "welcome1",
        "admin123", "asdfghjkl", "87654321", "abc12345",
    )

    /** Null when the password satisfies the policy, otherwise a human-readable reason. */
    fun policyError(password: String): String? {
        // NFKC makes compatibility forms of the same text count alike. Length is counted in code
        // points, so a surrogate pair counts as one character.
        val s = Normalizer.normalize(password, Normalizer.Form.NFKC)
        val n = s.codePointCount(0, s.length)
        if (n < 8) return "Password must be at least 8 characters."
        if (n > 256) return "Password must be at most 256 characters."
        val l = s.lowercase()
        // Matching is on the lowercased form, so "Password1" is caught too.
        if (l in COMMON) return "This password is too common."
        // Counts distinct chars; "abababab" has 2 and is rejected.
        if (l.toSet().size < 4) return "Password is too repetitive."
        return null
    }

    /** Derives `(authKey, kek)` from a password via scrypt and HKDF-SHA256. */
    fun passwordKeys(password: String, salt: ByteArray, logN: Int): WrappedDek {
        // Uses the same NFKC form as policyError, so the text that passes the policy is the text
        // that gets derived.
        val pwd = Normalizer.normalize(password, Normalizer.Form.NFKC)
            .toByteArray(Charsets.UTF_8)
        require(logN in 1..24)
        val n = 1 shl logN
        // scrypt with r = 8 and p = 1: a single 1024-byte block of 256 little-endian words
        val block = pbkdf2(pwd, salt, 1024)
        val x = IntArray(256)
        // The table holds n blocks of 1 KiB each; logN 14 needs 16 MiB.
        val v = IntArray(n * 256)
        val scratch = IntArray(256)
        val tmp = IntArray(16)
        for (k in 0 until 256) {
            val o = k * 4
            x[k] = (block[o].toInt() and 0xff) or ((block[o + 1].toInt() and 0xff) shl 8) or
                ((block[o + 2].toInt() and 0xff) shl 16) or ((block[o + 3].toInt() and 0xff) shl 24)
        }
        for (k in 0 until n) {
            System.arraycopy(x, 0, v, k * 256, 256)
            blockMix(x, scratch, tmp)
        }
        // n is a power of two, so masking equals taking the value modulo n.
        val mask = n - 1
        for (k in 0 until n) {
            // Integerify: first word of the last 64-byte sub-block
            val j = (x[240] and mask) * 256
            for (m in 0 until 256) {
                x[m] = x[m] xor v[j + m]
            }
            blockMix(x, scratch, tmp)
        }
        for (k in 0 until 256) {
            val o = k * 4
            val w = x[k]
            block[o] = w.toByte()
            block[o + 1] = (w ushr 8).toByte()
            block[o + 2] = (w ushr 16).toByte()
            block[o + 3] = (w ushr 24).toByte()
        }
        v.fill(0)
        x.fill(0)
        scratch.fill(0)
        val master = pbkdf2(pwd, block, 32)
        block.fill(0)
        return try {
            // The distinct info labels make authKey and kek independent even though both come from
            // the same master.
            WrappedDek(Crypto.hkdf(master, salt, "walm/v1/auth"), Crypto.hkdf(master, salt, "walm/v1/kek"))
        } finally {
            // Wiped in finally, so master is cleared even when hkdf throws.
            master.fill(0)
        }
    }

    /** Derives `(authKey, rk)` from the recovery key via HKDF-SHA256. */
    fun recoveryKeys(rec: ByteArray, salt: ByteArray): WrappedDek =
        WrappedDek(
            Crypto.hkdf(rec, salt, "walm/v1/recovery-auth"),
            Crypto.hkdf(rec, salt, "walm/v1/recovery-kek"),
        )
}
