/*
 * Holds a password and a TOTP code as a serializable pair; neither has a default, so decoding
 * needs both.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class TotpDisableRequest(
    val password: String,
    val code: String,
)
