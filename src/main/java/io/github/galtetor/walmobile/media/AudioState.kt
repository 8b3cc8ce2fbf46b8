package io.github.galtetor.walmobile.media

/**
 * What the audio player is doing: [id] of the message whose audio is loaded (null when none),
 * whether it plays, its [position] and [duration] in milliseconds, and whether it is buffering.
 */
data class AudioState(
    @JvmField val id: String? = null,
    @JvmField val playing: Boolean = false,
    @JvmField val position: Long = 0L,
    @JvmField val duration: Long = 0L,
    @JvmField val buffering: Boolean = false,
)
