/*
 * Media details where every field may be null; dimensions are Double.
 */
package io.github.galtetor.walmobile.core.wa

data class MediaFacts(
    val mime: String?,
    val filename: String?,
    val size: Long?,
    val width: Double?,
    val height: Double?,
    val durationSec: Double?,
)
