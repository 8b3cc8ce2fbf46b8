package io.github.galtetor.walmobile.ui

import android.net.Uri

/**
 * A file picked (or recorded) for sending: where to read it, its display name when the provider
 * gave one, its MIME type and its size in bytes (-1 when unknown).
 */
data class OutgoingFile(
    val uri: Uri,
    val name: String?,
    val mime: String,
    val size: Long,
)
