/*
 * Defaults let a partial error object decode, falling back to "http_error" with no retry delay.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDetail(
  val code: String = "http_error",
  val message: String = "",
  val retryAfter: Int? = null,
)
