package io.github.galtetor.walmobile.security

import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.core.crypto.Crypto

/** A recovery key: [display] is what the user writes down, [bytes] the 160 random bits it spells. */
class RecoveryKey(val display: String, val bytes: ByteArray)

/** Crockford's base32: no I, L, O or U, so the key reads back without confusion. */
private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
private const val KEY_BYTES = 20
private const val KEY_CHARS = KEY_BYTES * 8 / 5

/** A fresh recovery key, shown as 8 groups of 4 characters joined by dashes. */
fun generate(): RecoveryKey {
    val bytes = Crypto.random(KEY_BYTES)
    val chars = StringBuilder(KEY_CHARS)
    var acc = 0
    var bits = 0
    for (b in bytes) {
        acc = (acc shl 8) or (b.toInt() and 0xff)
        bits += 8
        while (bits >= 5) {
            bits -= 5
            chars.append(ALPHABET[(acc ushr bits) and 31])
        }
    }
    return RecoveryKey(chars.chunked(4).joinToString("-"), bytes)
}

/**
 * The raw bytes of a recovery key as the user typed it: case, spaces and dashes do not matter,
 * and O, I and L read as 0, 1 and 1. Throws a `validation` error when it is not a whole key.
 */
fun parseRecoveryKey(text: String): ByteArray {
    val s = text.uppercase().filter { !it.isWhitespace() && it != '-' }
        .map { when (it) { 'O' -> '0'; 'I', 'L' -> '1'; else -> it } }
    if (s.size != KEY_CHARS || s.any { it !in ALPHABET }) {
        throw ApiException.validation("That is not a valid recovery key.")
    }
    val out = ByteArray(KEY_BYTES)
    var acc = 0
    var bits = 0
    var n = 0
    for (ch in s) {
        acc = (acc shl 5) or ALPHABET.indexOf(ch)
        bits += 5
        if (bits >= 8) {
            bits -= 8
            out[n++] = (acc ushr bits).toByte()
        }
    }
    return out
}
