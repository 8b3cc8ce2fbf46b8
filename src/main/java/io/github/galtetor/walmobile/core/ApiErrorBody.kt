/*
 * Serializable wrapper for an API error response; error stays null when absent.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: ApiErrorDetail? = null)
