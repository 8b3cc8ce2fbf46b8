/*
 * Holds the current and new password together as one kotlinx-serializable value.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(val currentPassword: String, val newPassword: String)
