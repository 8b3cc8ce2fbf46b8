/*
 * Serializable response with one recovery key string, the same shape as RecoverResponse.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class RotateRecoveryKeyResponse(
    val recoveryKey: String,
)
