package io.github.galtetor.walmobile.store

/**
 * One row of the media table: [path] is the file's name under the media folder, [keyId] the
 * data key its bytes are sealed under; mime and filename are sealed fields.
 */
class MediaRow(
    val id: Long,
    val path: String,
    val keyId: Int,
    val mimeEnc: ByteArray?,
    val filenameEnc: ByteArray?,
    val size: Long,
    val kind: String,
    val createdAt: Long,
)
