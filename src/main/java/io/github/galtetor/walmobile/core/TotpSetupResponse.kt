/*
 * Holds a TOTP secret alongside its otpauth URL as serializable data; both fields are required
 * when decoding.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class TotpSetupResponse(
    val secret: String,
    val otpauthUrl: String,
)
