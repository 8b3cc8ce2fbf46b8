package io.github.galtetor.walmobile.store

/**
 * One row of the media table: [path] is the file's name under the media folder, [keyId] the
 * data key its bytes are sealed under; mime and filename are sealed fields.
 */
class MediaRow(
    val id: Long,
    @JvmField val path: String,
    val keyId: Int,
    @JvmField val mimeEnc: ByteArray?,
    @JvmField val filenameEnc: ByteArray?,
    val size: Long,
    val kind: String,
    val createdAt: Long,
)
