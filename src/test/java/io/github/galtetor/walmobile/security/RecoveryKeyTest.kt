/*
 * Checks that a generated recovery key's display form reads back to its bytes. parseRecoveryKey
 * must also accept lower case, spaces, dashes and look-alike letters, and refuse wrong lengths and
 * foreign letters with a validation error.
 */
package io.github.galtetor.walmobile.security

import io.github.galtetor.walmobile.core.ApiException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RecoveryKeyTest {
    @Test
    fun keyReadsBackAsTypedAndRefusesWhatIsNotAKey() {
        val key = generate()
        // Eight dash-joined groups of four from a 32-letter alphabet without I, L, O and U, at
        // five bits per character, give 160 bits, the 20 bytes compared below.
        assertTrue(key.display, key.display.matches(Regex("[0-9A-HJKMNP-TV-Z]{4}(-[0-9A-HJKMNP-TV-Z]{4}){7}")))
        assertArrayEquals(key.bytes, parseRecoveryKey(key.display))
        assertArrayEquals(key.bytes, parseRecoveryKey(" " + key.display.lowercase().replace('-', ' ') + "\n"))
        // O reads as 0, I and L as 1; the last character carries the low five bits.
        val one = ByteArray(20).also { it[19] = 1 }
        assertArrayEquals(one, parseRecoveryKey("0000-0000-0000-0000-0000-0000-0000-0001"))
        assertArrayEquals(one, parseRecoveryKey("oooo0000OOOO0000000000000000000I"))
        assertArrayEquals(one, parseRecoveryKey("0000-0000-0000-0000-0000-0000-0000-000l"))
        // Z is the highest letter, worth 31, so 32 of them set all 160 bits.
        assertArrayEquals(ByteArray(20) { -1 }, parseRecoveryKey("Z".repeat(32)))
        // 31 or 33 characters miss 160 bits, U lies outside the alphabet, and empty input is
        // refused too.
        for (bad in listOf("0".repeat(31), "0".repeat(33), "U" + "0".repeat(31), "")) {
            assertEquals("validation", assertThrows(ApiException::class.java) { parseRecoveryKey(bad) }.code)
        }
    }
}
