/*
 * Checks field encryption through the vault. A writer seals with the owner's public key even while
 * the vault is locked, but only an unlocked reader opens a blob, and only for the table, column
 * and row it was sealed for. The second test moves a fake clock to show that DataWriter takes a
 * new data key exactly when DEK_LIFETIME_MS has passed, while older blobs still open.
 */
package io.github.galtetor.walmobile.core.crypto

import io.github.galtetor.walmobile.PW
import io.github.galtetor.walmobile.graph
import io.github.galtetor.walmobile.signedUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FieldCryptoTest {
    private val ref = FieldRef("messages", "text_enc", "m1")

    @Test
    fun fieldSealedWhileLockedOpensAfterUnlockOnlyAsItsOwnField() {
        signedUp()
        graph.vault.lock()
        val blob = graph.vault.writer!!.seal(ref, "hello")!!
        assertNull(graph.vault.writer!!.seal(ref, null as String?))
        runBlocking { graph.vault.unlock(PW) }
        val reader = graph.vault.reader()
        assertEquals("hello", reader.text(ref, blob))
        for (other in listOf(ref.copy(rowId = "m2"), ref.copy(column = "sender_enc"), ref.copy(table = "chats"))) {
            // Changing the row, the column or the table each makes open throw, so a blob cannot be
            // moved to another field.
            assertThrows(CryptoException::class.java) { reader.open(other, blob) }
        }
        val altered = blob.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(CryptoException::class.java) { reader.open(ref, altered) }
        graph.vault.lock()
        // Locking also invalidates a reader that was already handed out.
        assertThrows(CryptoException::class.java) { reader.open(ref, blob) }
    }

    @Test
    fun writerTakesANewDataKeyAfterItsLifetime() {
        signedUp()
        var now = 1_000L
        // The clock is a lambda over the local now, so the test moves time by hand.
        val writer = DataWriter(graph.repo, graph.repo.owner!!.publicKey) { now }
        val first = writer.seal(ref, "a".toByteArray())
        now += DataWriter.DEK_LIFETIME_MS - 1
        val same = writer.seal(ref, "b".toByteArray())
        // At 1000 + DEK_LIFETIME_MS − 1 the key is reused. One millisecond later, exactly one
        // lifetime after the first seal, a new key is taken.
        now += 1
        val next = writer.seal(ref, "c".toByteArray())
        assertEquals(fieldKeyId(first), fieldKeyId(same))
        assertNotEquals(fieldKeyId(first), fieldKeyId(next))
        assertEquals("c", graph.vault.reader().text(ref, next))
        assertEquals("a", graph.vault.reader().text(ref, first))
    }
}
