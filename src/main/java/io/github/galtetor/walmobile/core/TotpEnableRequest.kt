/*
 * Holds a TOTP code and a password as a serializable pair; neither has a default, so decoding
 * needs both.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class TotpEnableRequest(
    val code: String,
    val password: String,
)
