/*
 * Holds a single recovery key string, serializable with kotlinx.serialization.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class RecoverResponse(
    val recoveryKey: String,
)
