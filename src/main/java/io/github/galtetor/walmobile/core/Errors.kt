package io.github.galtetor.walmobile.core

/**
 * An [ApiException] with [code] and [message]; [retryAfter] (seconds) and [cause] are optional,
 * as Kotlin callers pass them by name.
 */
fun ApiException(code: String, message: String, retryAfter: Int? = null, cause: Exception? = null): ApiException =
    ApiException(code, message, retryAfter, cause, 0)

/**
 * The text to show for a failure: an [ApiException]'s message with its retry hint, otherwise the
 * failure's own message.
 */
fun Throwable.userMessage(): String =
    if (this is ApiException) getUserMessage()
    else message?.takeIf { it.isNotBlank() } ?: "Something went wrong."
