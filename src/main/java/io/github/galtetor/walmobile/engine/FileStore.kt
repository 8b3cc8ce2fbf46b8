/*
 * Creates and records encrypted media files. begin picks a random name, takes the writer's current
 * file key and opens a chunked encrypting writer. The caller then streams plaintext into the
 * handle's out. finish closes the file and inserts its media row. The handle's path and key id are
 * what tie the file on disk to that row.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.crypto.Crypto
import io.github.galtetor.walmobile.core.crypto.DataWriter
import io.github.galtetor.walmobile.core.crypto.FieldRef
import io.github.galtetor.walmobile.core.crypto.MediaCrypto
import io.github.galtetor.walmobile.store.Repo
import java.io.File

/**
 * Encrypted media files under [root]. Each file is named by 16 random bytes in hex, which also go
 * into its header and chunk AAD; its row in `media` holds the key id, the sealed mime type and
 * file name, the plaintext size and the kind ("message", "avatar").
 */
class FileStore(@JvmField val root: File, @JvmField val repo: Repo) {

    /** A file being written; [out] takes the plaintext. */
    class Handle(val path: String, val file: File, val keyId: Int, val out: MediaCrypto.Writer)

    init {
        // The queue reads root.usableSpace, which is 0 for a folder that does not exist.
        root.mkdirs()
    }

    fun file(path: String): File = File(root, path)

    /** Opens a new encrypted file under the writer's current data key. */
    fun begin(writer: DataWriter): Handle {
        // The folder is created again here, so one removed after construction exists before the
        // file is opened.
        root.mkdirs()
        val name = Crypto.random(16)
        // Each byte becomes two hex digits, with a negative byte printed as its unsigned value,
        // giving a 32-character name.
        val path = name.joinToString("") { "%02x".format(it) }
        val (keyId, key) = writer.fileKey()
        try {
            val f = file(path)
            return Handle(path, f, keyId, MediaCrypto.Writer(f, key, keyId.toLong(), name))
        } finally {
            // The local key array is zeroed whether or not the writer was built.
            key.fill(0)
        }
    }

    /** Seals the last chunk, moves the file in place and records it; returns (media id, size). */
    fun finish(handle: Handle, writer: DataWriter, kind: String, mime: String?, filename: String?): Pair<Long, Long> {
        val size = handle.out.finish()
        try {
            val path = handle.path
            // The field refs use the path as their row id because the numeric id exists only after
            // this insert. The mime type and file name must be opened with that same path.
            repo.exec(
                "INSERT INTO media (path, key_id, mime_enc, filename_enc, size, kind, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                path, handle.keyId,
                mime?.let { writer.seal(FieldRef("media", "mime", path), it.toByteArray(Charsets.UTF_8)) },
                filename?.let { writer.seal(FieldRef("media", "filename", path), it.toByteArray(Charsets.UTF_8)) },
                size, kind, System.currentTimeMillis(),
            )
            // The row is read back by its path to learn the new id.
            val id = repo.db.rawQuery("SELECT id FROM media WHERE path = ?", arrayOf(path)).use { c ->
                if (!c.moveToFirst()) error("media row missing")
                c.getLong(0)
            }
            return id to size
        } catch (e: Exception) {
            // No row, no file.
            handle.file.delete()
            throw e
        }
    }
}
