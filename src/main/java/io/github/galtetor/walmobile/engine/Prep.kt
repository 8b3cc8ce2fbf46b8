package io.github.galtetor.walmobile.engine

/** Outcome of a preparation step: either a ready token or a status. */
sealed interface Prep {
    data class Ok(val token: String, val size: Long, val mime: String?, val filename: String?) : Prep
    /**
     * Status defaults to "failed" when built without arguments.
     */
    data class Status(val status: String = "failed", val reason: String? = null) : Prep
}
