/*
 * Serializable request carrying a password and a totp string that defaults to null when omitted.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class RotateRecoveryKeyRequest(
    val password: String,
    val totp: String? = null,
)
