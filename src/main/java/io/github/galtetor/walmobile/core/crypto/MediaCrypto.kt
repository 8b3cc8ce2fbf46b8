package io.github.galtetor.walmobile.core.crypto

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Whole-file media encryption. Format: header (33 bytes), then chunks of up to
 * 64 KiB plaintext, each sealed separately with AES-256-GCM.
 *
 * Header: `"WAL1"[4] ‖ version=1[1] ‖ id be u32[4] ‖ noncePrefix[8] ‖ filenameEnc[16]`
 * Chunk AAD: `"walm/v1|media|<filenameEnc hex>|<chunk index>|<last? 1:0>|" + header`
 * Chunk nonce: `noncePrefix[8] ‖ chunk index be u32[4]`
 *
 * Chunk index and the last-flag are inside the AAD, so a chunk cannot be
 * reordered, duplicated or tail-truncated. The header is inside the AAD as
 * well, binding every chunk to its file.
 */
object MediaCrypto {
    const val CHUNK_PLAIN = 65536
    private const val TAG = 16
    val MAGIC = "WAL1".toByteArray(Charsets.UTF_8)
    private const val VERSION: Byte = 1
    /**
     * Header length is 4 magic + 1 version + 4 id + 8 prefix + 16 filenameEnc = 33.
     */
    private const val HEADER_LEN = 33
    private const val NONCE_PREFIX_LEN = 8

    internal fun aad(chunk: Int, last: Boolean, headBytes: ByteArray, filenameEnc: ByteArray): ByteArray {
        // Each byte becomes two lowercase hex digits, negative bytes included, so 16 bytes give 32
        // chars.
        val hex = filenameEnc.joinToString("") { "%02x".format(it) }
        val s = "walm/v1|media|$hex|$chunk|${if (last) 1 else 0}|"
        return s.toByteArray(Charsets.UTF_8) + headBytes
    }

    fun parseHeader(head: ByteArray): Header {
        // Bytes past 33 are ignored. The copy kept below is exactly the 33 header bytes that went
        // into each chunk's AAD.
        if (head.size < HEADER_LEN || !head.copyOfRange(0, 4).contentEquals(MAGIC) ||
            head.get(4) != VERSION
        ) throw CryptoException("bad media header")
        return Header(
            u32be(head, 5),
            head.copyOfRange(9, 9 + NONCE_PREFIX_LEN),
            head.copyOfRange(17, 33),
            head.copyOfRange(0, HEADER_LEN),
        )
    }

    /** A parsed file header; [bytes] are the 33 header bytes that go into each chunk's AAD. */
    class Header(val id: Int, val noncePrefix: ByteArray, val filenameEnc: ByteArray, val bytes: ByteArray)

    /** Streams plaintext into a temporary file; [close] discards it. */
    class Writer(
        private val target: File,
        fileKey: ByteArray,
        id: Long,
        filenameEnc: ByteArray,
    ) : AutoCloseable {
        /**
         * A private copy, so the caller may wipe its own array. abort zeroes this copy.
         */
        private val key = fileKey.copyOf()
        private val tmp = File(target.path + ".tmp")
        /**
         * A fresh random prefix per file, together with the chunk index, keeps nonces distinct
         * across files that share a key.
         */
        private val noncePrefix = Crypto.random(NONCE_PREFIX_LEN)
        private val header = MAGIC + byteArrayOf(VERSION) +
            u32beBytes(id) + noncePrefix + filenameEnc
        private val out = BufferedOutputStream(FileOutputStream(tmp), CHUNK_PLAIN + TAG)
        private val pending = ByteArray(CHUNK_PLAIN + 1) // hold one chunk until "last" is known
        private var pendingLen = 0
        private var index = 0
        private var written = 0L
        private var closed = false

        init {
            require(fileKey.size == 32 && filenameEnc.size == 16)
            out.write(header)
        }

        fun write(src: ByteArray, len: Int) {
            if (closed) error("writer closed")
            var off = 0
            var rem = len
            while (rem > 0) {
                val take = minOf(rem, pending.size - pendingLen)
                System.arraycopy(src, off, pending, pendingLen, take)
                pendingLen += take
                off += take
                rem -= take
                // A chunk is sealed only once at least one more byte has arrived, so it is known
                // not to be last. Writing 65537 bytes seals one chunk and leaves 1 byte pending.
                if (pendingLen > CHUNK_PLAIN) {
                    emit(CHUNK_PLAIN, last = false)
                    // Only one byte can overflow, because pending is exactly CHUNK_PLAIN + 1 long.
                    pending[0] = pending[CHUNK_PLAIN]
                    pendingLen -= CHUNK_PLAIN
                }
            }
        }

        /** Seals [n] pending bytes as a chunk. */
        fun emit(n: Int, last: Boolean) {
            val plain = pending.copyOf(n)
            val aadBytes = aad(index, last, header, header.copyOfRange(HEADER_LEN - 16, HEADER_LEN))
            val nonce = noncePrefix + u32beBytes(index.toLong())
            // sealGcm prepends the nonce; media derives it, so it is not stored per chunk.
            val sealed = Crypto.sealGcm(key, plain, aadBytes, nonce)
            // Drops the 12-byte nonce; the reader rebuilds it from the prefix and index.
            out.write(sealed, 12, sealed.size - 12)
            index++
            written += n
        }

        /**
         * Seals the pending bytes as the last chunk, closes the file, moves the .tmp onto
         * [target] and wipes the key. Returns the plaintext size. On failure nothing is left.
         */
        fun finish(): Long {
            if (closed) error("writer closed")
            try {
                emit(pendingLen, last = true)
                pendingLen = 0
                out.close()
                if (!tmp.renameTo(target)) throw IOException("cannot move media file into place")
            } catch (e: Exception) {
                abort()
                throw e
            }
            closed = true
            key.fill(0)
            pending.fill(0)
            return written
        }

        override fun close() {
            abort()
        }

        fun abort() {
            if (closed) return
            closed = true
            key.fill(0)
            try {
                out.close()
            } catch (e: Throwable) {
            }
            tmp.delete()
        }
    }

    /** Random-access decryptor with a one-chunk cache, for seekable playback. */
    class Reader(file: File, keyLookup: (Int) -> ByteArray) : AutoCloseable {
        private val raf = RandomAccessFile(file, "r")
        val header: Header
        val size: Long
        private val key: ByteArray
        private val lastIndex: Int
        private var cachedIndex = -1
        private var cached = ByteArray(0)
        private val buf = ByteArray(CHUNK_PLAIN + TAG)

        init {
            try {
                val head = ByteArray(HEADER_LEN).also { raf.readFully(it) }
                header = parseHeader(head)
                val fileLen = raf.length()
                val ctLen = fileLen - HEADER_LEN
                if (ctLen < TAG) throw CryptoException("truncated media file")
                // every chunk, the last one included, carries its own tag
                val chunks = (ctLen + CHUNK_PLAIN + TAG - 1) / (CHUNK_PLAIN + TAG)
                val pt = ctLen - chunks * TAG
                if (pt < 0) throw CryptoException("truncated media file")
                size = pt
                key = keyLookup(header.id)
                lastIndex = if (size == 0L) 0 else ((size - 1) / CHUNK_PLAIN).toInt()
            } catch (e: Exception) {
                // Closes the file before rethrowing, since a failed constructor leaves no object
                // to close. This also covers a throwing keyLookup.
                raf.close()
                throw if (e is CryptoException) e else CryptoException("cannot open media file", e)
            }
        }

        fun chunk(i: Int): ByteArray {
            if (i == cachedIndex) return cached
            val last = i == lastIndex
            // Every chunk except the last holds a full CHUNK_PLAIN, which is why seek can use a
            // fixed stride.
            val ctSize = (if (last) (size - i.toLong() * CHUNK_PLAIN).toInt() else CHUNK_PLAIN) + TAG
            raf.seek(HEADER_LEN.toLong() + i.toLong() * (CHUNK_PLAIN + TAG))
            try {
                raf.readFully(buf, 0, ctSize)
            } catch (e: IOException) {
                throw CryptoException("truncated media file", e)
            }
            val sealed = header.noncePrefix + u32beBytes(i.toLong()) + buf.copyOf(ctSize)
            val aadBytes = aad(i, last, header.bytes, header.filenameEnc)
            // On a failed tag, openGcm throws and the previous cache entry is kept.
            cached = Crypto.openGcm(key, sealed, aadBytes)
            cachedIndex = i
            return cached
        }

        /** Copies up to [len] plaintext bytes from [pos]; -1 at end of file, 0 for len 0. */
        fun read(pos: Long, dst: ByteArray, off: Int, len: Int): Int {
            if (pos >= size) return -1
            if (len == 0) return 0
            val i = (pos / CHUNK_PLAIN).toInt()
            val chunk = chunk(i)
            val within = (pos - i.toLong() * CHUNK_PLAIN).toInt()
            // Copies at most to the end of the current chunk, so callers must loop to read more.
            val n = minOf(len, chunk.size - within)
            System.arraycopy(chunk, within, dst, off, n)
            return n
        }

        override fun close() {
            // Zeroes the cached plaintext so it does not linger after close.
            cached.fill(0)
            raf.close()
        }
    }
}
