/*
 * Checks MediaCrypto's chunked file encryption. A Writer seals plain bytes into chunks behind a
 * header, and a Reader opens any range by position, looking up the key by the file's key id.
 * Writes come in 10 000-byte pieces so they cross chunk boundaries. The tampering test relies on a
 * 33-byte header followed by chunks of CHUNK_PLAIN bytes, each plus 16 bytes.
 */
package io.github.galtetor.walmobile.core.crypto

import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MediaCryptoTest {
    @get:Rule val tmp = TemporaryFolder()
    private val key = Random(1).nextBytes(32)
    private val chunk = MediaCrypto.CHUNK_PLAIN

    private fun write(plain: ByteArray): File {
        val f = File(tmp.root, "m${plain.size}")
        // Uses key id 9 and a fixed 16-byte value of sevens; the key lookup in read asserts that
        // it gets id 9 back.
        MediaCrypto.Writer(f, key, 9, ByteArray(16) { 7 }).use { w ->
            // Pieces that straddle the chunk boundaries.
            for (off in plain.indices step 10_000) {
                val piece = plain.copyOfRange(off, minOf(off + 10_000, plain.size))
                w.write(piece, piece.size)
            }
            // finish returns the number of plain bytes written.
            assertEquals(plain.size.toLong(), w.finish())
        }
        return f
    }

    private fun read(f: File, k: ByteArray = key, pos: Long = 0, len: Int = Int.MAX_VALUE): ByteArray =
        MediaCrypto.Reader(f) { id -> assertEquals(9, id); k }.use { r ->
            val out = ByteArray(minOf(len.toLong(), r.size - pos).toInt())
            // read may return fewer bytes than asked, so the loop continues until the output is
            // full. The output is cut to the bytes that remain after pos.
            var n = 0
            while (n < out.size) n += r.read(pos + n, out, n, out.size - n)
            out
        }

    @Test
    fun writerAndReaderRoundTripWholeAndFromAnyPosition() {
        // The sizes cover an empty file, exactly one chunk, and a partial third chunk. The ranged
        // read starts 5 bytes before the first chunk boundary and crosses it.
        for (size in listOf(0, chunk, 2 * chunk + 12_345)) {
            val plain = Random(size).nextBytes(size)
            val f = write(plain)
            assertArrayEquals(plain, read(f))
            // A finished write leaves no .tmp file beside the result.
            assertFalse(File(f.path + ".tmp").exists())
            if (size > chunk) assertArrayEquals(plain.copyOfRange(chunk - 5, chunk + 100), read(f, pos = chunk - 5L, len = 105))
        }
        // A writer closed before finish leaves nothing behind.
        val f = File(tmp.root, "aborted")
        MediaCrypto.Writer(f, key, 9, ByteArray(16)).use { it.write(ByteArray(100), 100) }
        assertEquals(0, tmp.root.listFiles { g -> g.name.startsWith("aborted") }!!.size)
    }

    @Test
    fun tamperedTruncatedOrWrongKeyFilesAreRefused() {
        val plain = Random(2).nextBytes(2 * chunk + 500)
        fun copy(edit: RandomAccessFile.() -> Unit) = File(tmp.root, "copy").also {
            write(plain).copyTo(it, overwrite = true)
            RandomAccessFile(it, "rw").use(edit)
        }
        // With these sizes, the second chunk starts at 33 + CHUNK_PLAIN + 16, and the flipped
        // offset lies inside it.
        val header = 33L
        val sealedChunk = chunk + 16L
        // A flipped byte in the second chunk: the first still reads, the second does not.
        val flipped = copy { seek(header + sealedChunk + 10); write(read() xor 1) }
        assertArrayEquals(plain.copyOf(100), read(flipped, len = 100))
        assertThrows(CryptoException::class.java) { read(flipped, pos = chunk + 1L, len = 10) }
        // The last chunk cut off: the one before it is not marked last.
        val cut = copy { setLength(header + 2 * sealedChunk) }
        assertThrows(CryptoException::class.java) { read(cut, pos = chunk + 1L, len = 10) }
        // The header is bound to every chunk (here its file id).
        val renumbered = copy { seek(8); write(10) }
        // The key lookup here ignores the id, so the failure comes from the header check, not from
        // a missing key.
        assertThrows(CryptoException::class.java) { MediaCrypto.Reader(renumbered) { key }.use { it.read(0, ByteArray(1), 0, 1) } }
        // A different random key opens nothing.
        assertThrows(CryptoException::class.java) { read(write(plain), k = Random(3).nextBytes(32), len = 10) }
    }
}
