/*
 * Exercises the vault's password handling: back-off after failed unlocks, resetting the password
 * with a recovery key, and changing it with the old password. After sign-up, a value is sealed
 * with vault.writer and read back once the credentials change, which shows the same data key
 * survives. Counters and lock times are written straight through repo.updateOwner to skip real
 * waits and jump to later stages of the back-off.
 */
package io.github.galtetor.walmobile.security

import io.github.galtetor.walmobile.PW
import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.core.crypto.FieldRef
import io.github.galtetor.walmobile.graph
import io.github.galtetor.walmobile.signedUp
import io.github.galtetor.walmobile.store.values
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val vault get() = graph.vault
    /**
     * A getter, so every read sees the owner row as the vault last wrote it.
     */
    private val owner get() = graph.repo.owner!!
    private val ref = FieldRef("messages", "text_enc", "m1")

    private fun refused(block: suspend () -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { block() } }

    /**
     * Remaining lock in whole seconds, rounded up by adding 999 ms before dividing.
     */
    private fun lockSeconds() = (owner.lockedUntil!! - System.currentTimeMillis() + 999) / 1000

    @Test
    fun wrongPasswordsBackOffFromTheFifthDoublingUpToAnHour() {
        signedUp()
        vault.lock()
        // Starting from three failures puts the fifth failure two tries away.
        graph.repo.updateOwner(values("failed_unlocks" to 3))
        assertEquals("invalid_credentials", refused { vault.unlock("wrong horse 42") }.code)
        assertEquals(4, owner.failedUnlocks)
        assertNull(owner.lockedUntil)
        refused { vault.unlock("wrong horse 42") }
        // The fifth failure locks for 30 s, and the range allows for time passing and rounding.
        assertTrue(lockSeconds() in 25..30)
        // During the back-off nothing is checked or counted, not even the right password.
        val limited = refused { vault.unlock(PW) }
        assertEquals("rate_limited", limited.code)
        assertTrue(limited.retryAfter!! in 25..30)
        assertEquals(5, owner.failedUnlocks)
        // Clearing locked_until ends the wait but keeps the count, so the sixth failure doubles to
        // 60 s.
        graph.repo.updateOwner(values("locked_until" to null))
        refused { vault.unlock("wrong horse 42") }
        assertTrue(lockSeconds() in 55..60)
        graph.repo.updateOwner(values("failed_unlocks" to 11, "locked_until" to null))
        refused { vault.verifyPassword("wrong horse 42") }
        // From eleven, the twelfth failure would double to 30 s times 2^7, 3840 s, so it is capped
        // at 3600 s, and verifyPassword counts toward the same back-off.
        assertTrue(lockSeconds() in 3595..3600)
        graph.repo.updateOwner(values("locked_until" to null))
        // The right password, once no lock holds, clears both the count and the lock.
        runBlocking { vault.unlock(PW) }
        assertEquals(0, owner.failedUnlocks)
        assertNull(owner.lockedUntil)
    }

    @Test
    fun recoveryKeyResetsThePasswordAndIsReplaced() {
        val oldKey = signedUp()
        val blob = vault.writer!!.seal(ref, "kept")
        // A biometric copy of the key, which recovery is shown below to drop.
        runBlocking { vault.storeBiometric(byteArrayOf(1, 2, 3)) }
        vault.lock()
        // Input checks run before any key is tried, so a short password or an unparseable key
        // leaves the count at zero, while a well-formed wrong key counts like a wrong password.
        assertEquals("validation", refused { vault.recoverAndRotate(oldKey, "short") }.code)
        assertEquals("validation", refused { vault.recoverAndRotate("not a key", "new horse 4242") }.code)
        assertEquals(0, owner.failedUnlocks)
        assertEquals("invalid_credentials", refused { vault.recoverAndRotate(generate().display, "new horse 4242") }.code)
        assertEquals(1, owner.failedUnlocks)
        // Recovery unlocks the vault, clears the count and the biometric copy, and returns a
        // different key.
        val newKey = runBlocking { vault.recoverAndRotate(oldKey, "new horse 4242") }
        assertNotEquals(oldKey, newKey)
        assertEquals(VaultState.Unlocked, vault.state.value)
        assertEquals(0, owner.failedUnlocks)
        assertNull(owner.privkeyBio)
        assertEquals("kept", vault.reader().text(ref, blob))
        vault.lock()
        // The key used for recovery is no longer accepted, and neither is the former password.
        assertEquals("invalid_credentials", refused { vault.recoverAndRotate(oldKey, "third horse 4242") }.code)
        assertEquals("invalid_credentials", refused { vault.unlock(PW) }.code)
        runBlocking { vault.unlock("new horse 4242") }
        vault.lock()
        runBlocking { vault.recoverAndRotate(newKey, PW) }
    }

    @Test
    fun changePasswordKeepsTheKeyAndTheRecoveryKey() {
        val key = signedUp()
        val blob = vault.writer!!.seal(ref, "kept")
        assertEquals("invalid_credentials", refused { vault.changePassword("wrong horse 42", "new horse 4242") }.code)
        // A password of one repeated letter is refused before anything changes.
        assertEquals("validation", refused { vault.changePassword(PW, "aaaaaaaa") }.code)
        runBlocking { vault.changePassword(PW, "new horse 4242") }
        vault.lock()
        assertEquals("invalid_credentials", refused { vault.unlock(PW) }.code)
        runBlocking { vault.unlock("new horse 4242") }
        assertEquals("kept", vault.reader().text(ref, blob))
        vault.lock()
        // Unlike recoverAndRotate, a password change leaves the sign-up recovery key valid.
        runBlocking { vault.recoverAndRotate(key, PW) }
    }
}
