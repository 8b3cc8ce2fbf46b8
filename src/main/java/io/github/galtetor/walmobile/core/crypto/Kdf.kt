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

    /** PBKDF2-HMAC-SHA256 with one iteration, as scrypt uses it on both ends of its mixing. */
    fun pbkdf2(password: ByteArray, salt: ByteArray, len: Int): ByteArray {
        val out = ByteArray(len)
        var pos = 0
        var i = 1
        while (pos < len) {
            val t = Crypto.hmacSha256(password, salt + u32beBytes(i.toLong()))
            val n = minOf(t.size, len - pos)
            System.arraycopy(t, 0, out, pos, n)
            t.fill(0)
            pos += n
            i++
        }
        return out
    }

    /**
     * scrypt's BlockMix with r = 8 on the 16 sub-blocks of 16 words in [b]: each sub-block is
     * xored into the running X (which starts as the last one) and X goes through Salsa20/8;
     * the results land in [y], even ones first, then odd ones, and are copied back into [b].
     */
    fun blockMix(b: IntArray, y: IntArray, x: IntArray) {
        System.arraycopy(b, 240, x, 0, 16)
        for (i in 0 until 16) {
            for (k in 0 until 16) x[k] = x[k] xor b[i * 16 + k]
            salsa8(x)
            System.arraycopy(x, 0, y, (i shr 1) * 16 + (i and 1) * 128, 16)
        }
        System.arraycopy(y, 0, b, 0, 256)
    }

    /** The Salsa20/8 core on 16 words, in place. */
    private fun salsa8(b: IntArray) {
        var x0 = b[0]; var x1 = b[1]; var x2 = b[2]; var x3 = b[3]
        var x4 = b[4]; var x5 = b[5]; var x6 = b[6]; var x7 = b[7]
        var x8 = b[8]; var x9 = b[9]; var x10 = b[10]; var x11 = b[11]
        var x12 = b[12]; var x13 = b[13]; var x14 = b[14]; var x15 = b[15]
        repeat(4) {
            // columns
            x4 = x4 xor (x0 + x12).rotateLeft(7); x8 = x8 xor (x4 + x0).rotateLeft(9)
            x12 = x12 xor (x8 + x4).rotateLeft(13); x0 = x0 xor (x12 + x8).rotateLeft(18)
            x9 = x9 xor (x5 + x1).rotateLeft(7); x13 = x13 xor (x9 + x5).rotateLeft(9)
            x1 = x1 xor (x13 + x9).rotateLeft(13); x5 = x5 xor (x1 + x13).rotateLeft(18)
            x14 = x14 xor (x10 + x6).rotateLeft(7); x2 = x2 xor (x14 + x10).rotateLeft(9)
            x6 = x6 xor (x2 + x14).rotateLeft(13); x10 = x10 xor (x6 + x2).rotateLeft(18)
            x3 = x3 xor (x15 + x11).rotateLeft(7); x7 = x7 xor (x3 + x15).rotateLeft(9)
            x11 = x11 xor (x7 + x3).rotateLeft(13); x15 = x15 xor (x11 + x7).rotateLeft(18)
            // rows
            x1 = x1 xor (x0 + x3).rotateLeft(7); x2 = x2 xor (x1 + x0).rotateLeft(9)
            x3 = x3 xor (x2 + x1).rotateLeft(13); x0 = x0 xor (x3 + x2).rotateLeft(18)
            x6 = x6 xor (x5 + x4).rotateLeft(7); x7 = x7 xor (x6 + x5).rotateLeft(9)
            x4 = x4 xor (x7 + x6).rotateLeft(13); x5 = x5 xor (x4 + x7).rotateLeft(18)
            x11 = x11 xor (x10 + x9).rotateLeft(7); x8 = x8 xor (x11 + x10).rotateLeft(9)
            x9 = x9 xor (x8 + x11).rotateLeft(13); x10 = x10 xor (x9 + x8).rotateLeft(18)
            x12 = x12 xor (x15 + x14).rotateLeft(7); x13 = x13 xor (x12 + x15).rotateLeft(9)
            x14 = x14 xor (x13 + x12).rotateLeft(13); x15 = x15 xor (x14 + x13).rotateLeft(18)
        }
        b[0] += x0; b[1] += x1; b[2] += x2; b[3] += x3
        b[4] += x4; b[5] += x5; b[6] += x6; b[7] += x7
        b[8] += x8; b[9] += x9; b[10] += x10; b[11] += x11
        b[12] += x12; b[13] += x13; b[14] += x14; b[15] += x15
    }
}
